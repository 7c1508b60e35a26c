// Stand-in for Chaquopy's PyObject: a module (its stand-in class) or a value that a call returned.
package com.chaquo.python;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class PyObject {
    private final Object value;

    PyObject(Object value) {
        this.value = value;
    }

    /** Calls the module's function `key` (a static method of the stand-in class). */
    public PyObject callAttr(String key, Object... args) {
        Class<?> module = (Class<?>) value;
        for (Method m : module.getMethods()) {
            if (m.getName().equals(key) && Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == args.length) {
                try {
                    return new PyObject(m.invoke(null, args));
                } catch (InvocationTargetException e) {
                    Throwable c = e.getCause();
                    if (c instanceof RuntimeException) throw (RuntimeException) c;
                    throw new RuntimeException(c.toString(), c);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new RuntimeException("AttributeError: module '" + module.getName()
                + "' has no attribute '" + key + "'");
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
