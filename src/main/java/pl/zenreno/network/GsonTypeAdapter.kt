package pl.zenreno.network

import java.lang.reflect.Type

/**
 * A type adapter, serializer or deserializer that is registered for the given type.
 */
class GsonTypeAdapter(val type: Type, val adapter: Any)
