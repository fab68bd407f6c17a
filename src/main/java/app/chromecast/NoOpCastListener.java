package app.chromecast;

import a.b.a.b.c.g.m;
import a.b.a.b.c.g.o;

/**
 * Empty bodies, so subclasses override only the callbacks they need.
 */
public class NoOpCastListener implements o<m> {

    @Override
    public void a(m session) {

    }

    @Override
    public void a(m session, String sessionId) {

    }

    @Override
    public void a(m session, int i) {

    }

    @Override
    public void a(m session, boolean b) {

    }

    @Override
    public void b(m session) {

    }

    @Override
    public void b(m session, int i) {

    }

    @Override
    public void b(m session, String s) {

    }

    @Override
    public void c(m session, int i) {

    }

    @Override
    public void d(m session, int i) {

    }
}
