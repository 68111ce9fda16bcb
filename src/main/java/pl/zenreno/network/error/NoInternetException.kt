/*
 * An IOException with a fixed message, thrown when no network is connected.
 */
package pl.zenreno.network.error

import java.io.IOException

class NoInternetException : IOException() {

    override val message = "No internet connection exception"
}
