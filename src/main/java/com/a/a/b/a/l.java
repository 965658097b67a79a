package com.a.a.b.a;

import com.a.a.w;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Wraps the adapter for the declared type. When writing, it may switch to the adapter for the
 * value's runtime class.
 */
final class l<T>
        extends w<T> {
    private final com.a.a.f a_4;
    private final w<T> b;
    private final Type c;

    l(com.a.a.f gson, w<T> delegate, Type declaredType) {
        this.a_4 = gson;
        this.b = delegate;
        this.c = declaredType;
    }

    private Type a(Type type, Object value) {
        // The runtime class is used only for non-null values whose declared type is Object, a type
        // variable or a Class.
        return value != null && (type == Object.class || type instanceof TypeVariable || type instanceof Class) ? value.getClass() : type;
    }

    @Override
    public void a(com.a.a.d.c out, T value)
            throws IOException {
        w chosen = this.b;
        Type runtimeType = this.a(this.c, value);
        if (runtimeType != this.c) {
            chosen = this.a_4.a(com.a.a.c.a.a(runtimeType));
            // A reflective i.a for the runtime type never replaces a declared adapter that is not
            // reflective, so a custom declared adapter stays in effect.
            if (chosen instanceof i.a && !(this.b instanceof i.a)) {
                chosen = this.b;
            }
        }

        chosen.a(out, value);
    }

    @Override
    public T b(com.a.a.d.a reader) {
        return this.b.b(reader);
    }
}
