/*
 * Captures a Java generic type at runtime, either from the type argument an anonymous subclass
 * passes to its superclass or from a Type passed in directly. Either way it stores the canonical
 * form of the type, its raw class and a hash computed once. Equality compares only the stored
 * types through Gson's type equality, so the same type compares equal whichever constructor built
 * the token.
 */
package reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

/**
 * Captures a generic type, including its type arguments.
 */
public class TypeToken<T> {

  public final Type type;
  public final Class<? super T> rawType;
  public final int hashValue;

  @SuppressWarnings("unchecked")
  public TypeToken() {
    // Reads the generic superclass of the runtime class, so this only works from a subclass such
    // as new TypeToken<List<String>>() {}; a plain new TypeToken<>() sees Object as its superclass
    // and throws.
    this.type = getSuperclassTypeArgument(getClass());
    this.rawType = (Class<? super T>) $Gson$Types.getRawType(type);
    // Cached once because type is final; hashCode returns this value without recomputing.
    this.hashValue = type.hashCode();
  }

  public TypeToken(Type type) {
    // Null is rejected before canonicalize runs, so the fields are never built from a null type.
    this.type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
    this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
    this.hashValue = this.type.hashCode();
  }

  public static <T> TypeToken<T> fromClass(Class<T> type) {
    return new TypeToken<>(type);
  }

  public static TypeToken<?> fromType(Type type) {
    return new TypeToken<>(type);
  }

  public static Type getSuperclassTypeArgument(Class<?> cls) {
    Type superclass = cls.getGenericSuperclass();
    // A plain Class superclass means no type argument was recorded, as with a raw subclass.
    if (superclass instanceof Class) {
      throw new RuntimeException("Missing type parameter.");
    }

    ParameterizedType parameterized = (ParameterizedType) superclass;
    // Only the first type argument is taken, and it is canonicalized the same way the Type
    // constructor does.
    return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
  }

  public final Class<? super T> getRawType() {
    return rawType;
  }

  public final Type getType() {
    return type;
  }

  @Override
  public final boolean equals(Object other) {
    // Compares only type; rawType and hashValue are not consulted.
    return other instanceof TypeToken
        && $Gson$Types.equals(type, ((TypeToken<?>) other).type);
  }

  @Override
  public final int hashCode() {
    return hashValue;
  }

  @Override
  public final String toString() {
    return $Gson$Types.typeToString(type);
  }
}
