package com.a.a.b.a;

import com.a.a.t;
import com.a.a.w;
import com.a.a.x;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter for java.sql.Time in the pattern "hh:mm:ss a", which is a 12-hour clock with a marker,
 * for example "02:30:00 PM".
 */
public final class k extends w {
    public static final x a = new x() {
        @Override
        public <T> w<T> a(com.a.a.f gson, com.a.a.c.a<T> typeToken) {
            // Matches exactly java.sql.Time, not its subclasses.
            return typeToken.a() == Time.class ? (w<T>) new k() : null;
        }
    };
    private final DateFormat b_3 = new SimpleDateFormat("hh:mm:ss a");

    public k() {
    }

    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe. Unparseable text
     * becomes t.
     */
    public synchronized Time a(com.a.a.d.a in) {
        if (in.f() == com.a.a.d.b.NULL) {
            in.j();
            return null;
        } else {
            try {
                Date date = this.b_3.parse(in.h());
                return new Time(date.getTime());
            } catch (ParseException e) {
                throw new t(e);
            }
        }
    }

    @Override
    public void a(com.a.a.d.c out, Object value) throws IOException {
        a(out, (Time) value);
    }

    public synchronized void a(com.a.a.d.c out, Time value) throws IOException {
        String timeString = value == null ? null : this.b_3.format(value);
        out.b(timeString);
    }

    @Override
    public Object b(com.a.a.d.a reader) {
        return a(reader);
    }
}
