package com.a.a.b.a;

import com.a.a.t;
import com.a.a.w;
import com.a.a.x;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds an adapter for any class by reflecting over its declared fields and its superclasses'
 * fields. Each field is bound under one or more names.
 */
public final class i
        implements x {
    private final com.a.a.b.c a_4;
    private final com.a.a.e b_3;
    private final com.a.a.b.d c;

    public i(com.a.a.b.c constructorConstructor, com.a.a.e fieldNamingStrategy, com.a.a.b.d excluder) {
        this.a_4 = constructorConstructor;
        this.b_3 = fieldNamingStrategy;
        this.c = excluder;
    }

    /**
     * Binds one field under one name. The primitive check is done once here, not on every read.
     */
    private b a(final com.a.a.f context, final Field field, final String name, final com.a.a.c.a<?> fieldType, boolean serialize, boolean deserialize) {
        final boolean primitive = com.a.a.b.i.a((Type) fieldType.a());
        return new b(name, serialize, deserialize) {
            // The field's adapter is resolved once, when the binding is created.
            final w<?> a = i.this.a(context, field, fieldType);

            @Override
            void a(com.a.a.d.a reader, Object value) throws IllegalAccessException {
                Object fieldValue = this.a.b(reader);
                // Null is stored only into non-primitive fields, because field.set rejects null
                // for a primitive. A primitive field keeps the value it was constructed with.
                if (fieldValue != null || !primitive) {
                    field.set(value, fieldValue);
                }

            }

            @Override
            void a(com.a.a.d.c writer, Object value) throws IOException, IllegalAccessException {
                // The value is written through l, so its runtime class can choose a more specific
                // adapter than the declared type.
                Object fieldValue = field.get(value);
                (new l(context, this.a, fieldType.b())).a(writer, fieldValue);
            }

            @Override
            public boolean a(Object value) throws IllegalAccessException {
                // The field is written only when serialization is on for it. A field whose value
                // is the owning object itself is skipped, so the owner never recurses into itself
                // directly.
                return this.h && field.get(value) != value;
            }
        };
    }

    /**
     * If the com.a.a.a.b annotation is present and d.a yields an adapter, that adapter wins.
     * Otherwise the context looks one up by field type.
     */
    private w<?> a(com.a.a.f context, Field field, com.a.a.c.a<?> fieldType) {
        com.a.a.a.b annotation = field.getAnnotation(com.a.a.a.b.class);
        w adapter;
        if (annotation != null) {
            adapter = d.a(this.a_4, context, fieldType, annotation);
            if (adapter != null) {
                return adapter;
            }
        }

        return context.a(fieldType);
    }

    /**
     * Without the com.a.a.a.c annotation, the single name comes from the naming strategy. With it,
     * the annotation's first name comes first, then each alternate. Only index 0 is ever written
     * on output.
     */
    static List<String> a(com.a.a.e fieldNamingStrategy, Field f) {
        com.a.a.a.c annotation = f.getAnnotation(com.a.a.a.c.class);
        List<String> fieldNames = new LinkedList<>();
        if (annotation == null) {
            fieldNames.add(fieldNamingStrategy.a(f));
        } else {
            fieldNames.add(annotation.a());
            for (String alternate : annotation.b()) {
                fieldNames.add(alternate);
            }
        }

        return fieldNames;
    }

    private List<String> a(Field f) {
        return a(this.b_3, f);
    }

    /**
     * Collects bindings for raw and every superclass below Object, in insertion order with the
     * subclass first. An interface yields an empty map.
     */
    private Map<String, b> a(com.a.a.f context, com.a.a.c.a<?> typeToken, Class<?> raw) {
        Map<String, b> result = new LinkedHashMap<>();
        if (raw.isInterface()) {
            return result;
        } else {
            Type declaredType = typeToken.b();

            // The update step reads raw from the token that is reassigned at the end of the body,
            // so each pass handles the next superclass.
            for (; raw != Object.class; raw = typeToken.a()) {
                for (Field field : raw.getDeclaredFields()) {
                    boolean serialize = this.a(field, true);
                    boolean deserialize = this.a(field, false);

                    if (serialize || deserialize) {
                        // Needed so that private fields can be read and written.
                        field.setAccessible(true);
                        Type fieldType = com.a.a.b.b.a(typeToken.b(), raw, field.getGenericType());
                        List<String> fieldNames = this.a(field);

                        b previous = null;
                        for (int index = 0; index < fieldNames.size(); ++index) {
                            String name = fieldNames.get(index);
                            // Alternate names are input-only. Only the first name is serialized.
                            if (index != 0) {
                                serialize = false;
                            }

                            b boundField = this.a(context, field, name, com.a.a.c.a.a(fieldType), serialize, deserialize);
                            // previous keeps the first binding this field displaced. A clash with
                            // an earlier field, including one from a subclass, or within this
                            // field's own names, is an error. For example, the names "x","x"
                            // replace each other and throw.
                            b replaced = result.put(name, boundField);
                            if (previous == null) {
                                previous = replaced;
                            }
                        }

                        if (previous != null) {
                            throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.g);
                        }
                    }
                }

                typeToken = com.a.a.c.a.a(com.a.a.b.b.a(typeToken.b(), raw, raw.getGenericSuperclass()));
            }

            return result;
        }
    }

    static boolean a(Field f, boolean serialize, com.a.a.b.d excluder) {
        return !excluder.a(f.getType(), serialize) && !excluder.a(f, serialize);
    }

    @Override
    public <T> w<T> a(final com.a.a.f context, com.a.a.c.a<T> type) {
        a<T> adapter = null;
        Class<? super T> raw = type.a();
        // This is false for primitive types. In that case the method returns null.
        if (Object.class.isAssignableFrom(raw)) {
            com.a.a.b.h constructor = this.a_4.a(type);
            adapter = new a<>(constructor, this.a(context, type, raw));
        }

        return adapter;
    }

    public boolean a(Field f, boolean serialize) {
        return a(f, serialize, this.c);
    }

    /**
     * Writes an object of the bound fields. Reads by constructing an instance and then setting the
     * fields by name.
     */
    public static final class a<T> extends
            w<T> {
        private final com.a.a.b.h<T> a;
        private final Map<String, b> b_3;

        private a(com.a.a.b.h<T> objectConstructor, Map<String, b> boundFields) {
            this.a = objectConstructor;
            this.b_3 = boundFields;
        }

        @Override
        public void a(com.a.a.d.c writer, T value) throws IOException {
            if (value == null) {
                writer.f();
            } else {
                writer.d();

                try {
                    for (b boundField : this.b_3.values()) {
                        // Skips bindings that are not serialized and fields that refer to their
                        // owner.
                        if (boundField.a(value)) {
                            writer.a(boundField.g);

                            boundField.a(writer, value);
                        }
                    }
                } catch (IllegalAccessException e) {
                    // Every bound field was made accessible when it was collected, so this
                    // exception is not expected here.
                    throw new AssertionError();
                }

                writer.e();
            }
        }

        @Override
        public T b(com.a.a.d.a reader) {
            // The null token is consumed and no instance is constructed.
            if (reader.f() == com.a.a.d.b.NULL) {
                reader.j();
                return null;
            } else {
                // The instance is created before reading, so fields absent from the input keep
                // their constructed values.
                Object instance = this.a.a();

                try {
                    reader.c();

                    String name;
                    b field;
                    // Unknown names and names not bound for input are skipped. If a name repeats
                    // in the input, the later value overwrites the earlier one.
                    while (reader.e()) {
                        name = reader.g();
                        field = this.b_3.get(name);//取出实体类中名称为name的Field
                        if (field != null && field.i_2) {
                            field.a(reader, instance);//使用反射，将读取的值赋值给实体类字段
                        } else {
                            reader.n();
                        }
                    }
                } catch (IllegalStateException e) {
                    // Reader state errors surface wrapped in t.
                    throw new t(e);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }

                reader.d();
                return (T) instance;
            }
        }
    }

    /**
     * One binding of a field: g is the name, h says whether it is written, and i_2 says whether it
     * is read.
     */
    abstract static class b {
        final String g;
        final boolean h;
        final boolean i_2;

        protected b(String name, boolean serialized, boolean deserialized) {
            this.g = name;
            this.h = serialized;
            this.i_2 = deserialized;
        }

        abstract boolean a(Object value) throws IllegalAccessException;

        abstract void a(com.a.a.d.c writer, Object value) throws IOException, IllegalAccessException;

        abstract void a(com.a.a.d.a reader, Object value) throws IllegalAccessException;
    }
}
