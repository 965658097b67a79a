package com.a.a.b.a;

import com.a.a.t;
import com.a.a.w;
import com.a.a.x;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Adapter for java.sql.Date in the pattern "MMM d, yyyy". The format uses the default locale, so
 * month names must match that locale.
 */
public final class j extends w {
    public static final x a = new x() {
        @Override
        public <T> w<T> a(com.a.a.f gson, com.a.a.c.a<T> typeToken) {
            // Matches exactly java.sql.Date, not its subclasses.
            return typeToken.a() == Date.class ? (w<T>) new j() : null;
        }
    };
    private final DateFormat b_3 = new SimpleDateFormat("MMM d, yyyy");

    public j() {
    }

    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe. A parse failure becomes
     * t.
     */
    public synchronized Date a(com.a.a.d.a in) {
        if (in.f() == com.a.a.d.b.NULL) {
            in.j();
            return null;
        } else {
            try {
                long time = this.b_3.parse(in.h()).getTime();
                return new Date(time);
            } catch (ParseException e) {
                throw new t(e);
            }
        }
    }

    @Override
    public void a(com.a.a.d.c out, Object value) throws IOException {
        a(out, (Date) value);
    }

    public synchronized void a(com.a.a.d.c out, Date value) throws IOException {
        String dateString = value == null ? null : this.b_3.format(value);
        out.b(dateString);
    }

    @Override
    public Object b(com.a.a.d.a reader) {
        return a(reader);
    }
}
