// Stand-in for the Facebook SDK (a sign-in service): see the README.
package com.facebook.model;

import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;

/**
 * A JSON object of the graph seen through an interface: cast gives another interface over the same
 * object, and a getter such as getFirstName reads the property "first_name".
 */
public interface GraphObject {
    <T extends GraphObject> T cast(Class<T> graphObjectClass);

    Object getProperty(String propertyName);

    final class Factory {
        public static <T extends GraphObject> T create(final JSONObject json, Class<T> graphObjectClass) {
            return graphObjectClass.cast(Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
                    new Class<?>[] { graphObjectClass }, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            String name = method.getName();
                            if (name.equals("cast")) {
                                return create(json, (Class<? extends GraphObject>) args[0]);
                            }
                            if (name.equals("getProperty")) {
                                return property(json, (String) args[0]);
                            }
                            if (name.startsWith("get") && args == null) {
                                return property(json, name.substring(3).replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.US));
                            }
                            if (name.equals("toString")) {
                                return json.toString();
                            }
                            throw new UnsupportedOperationException(name);
                        }
                    }));
        }

        private static Object property(JSONObject json, String propertyName) {
            Object value = json.opt(propertyName);
            return value == JSONObject.NULL ? null : value;
        }
    }
}
