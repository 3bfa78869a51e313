/*
 * getInstance keeps one shared object that holds an application context, used only to turn id
 * names into resource ids in findView. inject walks the handler's own classes up to the first
 * android., java. or javax. class. It sets each annotated field whose view is found, then collects
 * click methods by id name and attaches a ClickListener that calls each method through reflection.
 * Names that are not found are skipped silently; only a field that cannot take the found view
 * throws.
 */
package com.elvibex.vcs.viewinject.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;
import com.elvibex.vcs.viewinject.view.ViewInjectInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds @BindViewById fields and @OnClickEvent methods of a handler to the views of a root view.
 * Ids are resource id names resolved with getIdentifier. A name the root does not hold leaves the
 * field as it is, so a handler can be injected again into another view (a popup).
 */
public class ViewInjectUtils {

    /**
     * Shared instance; each getInstance call replaces its context with the caller's application
     * context.
     */
    private static ViewInjectUtils mInstance;
    private Context mContext;

    private ViewInjectUtils(Context context) {
        mContext = context;
    }

    public static synchronized ViewInjectUtils getInstance(Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (mInstance == null) {
            mInstance = new ViewInjectUtils(appContext);
        } else {
            mInstance.mContext = appContext;
        }
        return mInstance;
    }

    /**
     * Injects an Activity (or a View) into its own view tree.
     */
    public void inject(Object handler) {
        // For any other kind of handler, root stays null and the two-argument inject returns
        // without doing anything.
        View root = null;
        if (handler instanceof Activity) {
            root = ((Activity) handler).getWindow().getDecorView();
        } else if (handler instanceof View) {
            root = (View) handler;
        }
        inject(handler, root);
    }

    public void inject(Object handler, View root) {
        if (handler == null || root == null) {
            return;
        }
        // Classes are listed subclass first, and the click collection below relies on that order.
        List<Class<?>> classes = getHandlerClasses(handler.getClass());
        for (Class<?> clazz : classes) {
            injectFields(handler, clazz, root);
        }
        // Subclass first: an id bound by an overriding subclass method wins over the base class.
        Map<ViewInjectInfo, Method> clicks = new LinkedHashMap<>();
        for (Class<?> clazz : classes) {
            for (Method method : clazz.getDeclaredMethods()) {
                OnClickEvent event = method.getAnnotation(OnClickEvent.class);
                if (event == null) {
                    continue;
                }
                for (String id : event.ids()) {
                    ViewInjectInfo info = new ViewInjectInfo();
                    info.value = id;
                    info.parentId = "";
                    if (!clicks.containsKey(info)) {
                        clicks.put(info, method);
                    }
                }
            }
        }
        for (Map.Entry<ViewInjectInfo, Method> entry : clicks.entrySet()) {
            // The key's value is cast back to the String id name it was built from.
            View view = findView(root, (String) entry.getKey().value);
            if (view != null) {
                // setOnClickListener replaces any listener set on that view before, including one
                // from an earlier inject.
                view.setOnClickListener(new ClickListener(handler, entry.getValue()));
            }
        }
    }

    /**
     * The handler's class and its superclasses, stopping at the framework's classes.
     */
    private List<Class<?>> getHandlerClasses(Class<?> clazz) {
        List<Class<?>> classes = new ArrayList<>();
        // The walk stops at Object or at the first class whose name starts with android., java. or
        // javax., so framework base classes are never scanned; a handler whose own class is in
        // those packages yields an empty list.
        while (clazz != null && clazz != Object.class) {
            String name = clazz.getName();
            if (name.startsWith("android.") || name.startsWith("java.") || name.startsWith("javax.")) {
                break;
            }
            classes.add(clazz);
            clazz = clazz.getSuperclass();
        }
        return classes;
    }

    private void injectFields(Object handler, Class<?> clazz, View root) {
        for (Field field : clazz.getDeclaredFields()) {
            BindViewById bind = field.getAnnotation(BindViewById.class);
            if (bind == null) {
                continue;
            }
            // An empty id falls back to the field's name, e.g. a field named btnSave binds the
            // view whose id name is btnSave.
            String name = TextUtils.isEmpty(bind.id()) ? field.getName() : bind.id();
            View parent = root;
            // With parentId set, the view is searched only inside that parent; if the parent is
            // not found, the field is skipped.
            if (!TextUtils.isEmpty(bind.parentId())) {
                parent = findView(root, bind.parentId());
            }
            View view = parent == null ? null : findView(parent, name);
            if (view == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                // A view whose type does not fit the field gives IllegalArgumentException, which
                // is rethrown with the view class and the field name.
                field.set(handler, view);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw new RuntimeException("Can't bind " + view.getClass().getName() + " to field "
                        + clazz.getSimpleName() + "." + field.getName(), e);
            }
        }
    }

    private View findView(View root, String idName) {
        // getIdentifier returns 0 for an unknown name, and that is treated as not found.
        int id = mContext.getResources().getIdentifier(idName, "id", mContext.getPackageName());
        if (id == 0) {
            return null;
        }
        return root.findViewById(id);
    }

    private static class ClickListener implements View.OnClickListener {
        private final Object handler;
        private final Method method;

        ClickListener(Object handler, Method method) {
            this.handler = handler;
            this.method = method;
            // Made accessible once, here, so that private handler methods can be invoked on each
            // click.
            this.method.setAccessible(true);
        }

        @Override
        public void onClick(View v) {
            try {
                // A method with no parameters is called without the view; otherwise the clicked
                // view is passed as its only argument.
                if (method.getParameterTypes().length == 0) {
                    method.invoke(handler);
                } else {
                    method.invoke(handler, v);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                // Exceptions thrown by the handler method are unwrapped: runtime exceptions are
                // rethrown as they are, and checked ones are wrapped once.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            }
        }
    }
}
