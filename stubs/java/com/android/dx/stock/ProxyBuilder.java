/*
 * Unlike dexmaker, which generates a subclass of any non-final class, build here knows only the
 * two print result callbacks and throws IOException for any other type.
 */
package com.android.dx.stock;

import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Stands in for dexmaker's ProxyBuilder (com.linkedin.dexmaker:dexmaker), which ShareBodyActivity
 * reached under a shrunk name. The real ProxyBuilder makes a subclass at run time by
 * generating dex code, which cannot run on the JVM. This stand-in builds the two print callbacks
 * that ShareBodyActivity asks for as plain subclasses; each of their methods goes to the handler.
 */
public final class ProxyBuilder<T> {
    private final Class<?> type;
    private InvocationHandler handler;

    private ProxyBuilder(Class<?> type) {
        this.type = type;
    }

    public static <T> ProxyBuilder<T> forClass(Class<T> type) {
        return new ProxyBuilder<>(type);
    }

    public ProxyBuilder<T> handler(InvocationHandler handler) {
        this.handler = handler;
        return this;
    }

    public Object build() throws IOException {
        if (type == PrintDocumentAdapter.LayoutResultCallback.class) {
            return new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    call(this, "onLayoutFinished", info, changed);
                }

                @Override
                public void onLayoutFailed(CharSequence error) {
                    call(this, "onLayoutFailed", error);
                }

                @Override
                public void onLayoutCancelled() {
                    call(this, "onLayoutCancelled");
                }
            };
        }
        if (type == PrintDocumentAdapter.WriteResultCallback.class) {
            return new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    call(this, "onWriteFinished", (Object) pages);
                }

                @Override
                public void onWriteFailed(CharSequence error) {
                    call(this, "onWriteFailed", error);
                }

                @Override
                public void onWriteCancelled() {
                    call(this, "onWriteCancelled");
                }
            };
        }
        throw new IOException("no proxy for " + type.getName());
    }

    /**
     * Dexmaker passes the exact overridden Method; here the handler gets the first public method
     * matching by name, and its return value is dropped.
     */
    private void call(Object proxy, String name, Object... args) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)) {
                try {
                    handler.invoke(proxy, method, args);
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new UndeclaredThrowableException(t);
                }
                return;
            }
        }
    }
}
