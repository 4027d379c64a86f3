/*
 * Maps request method names to Task subclasses and builds a task for a name. addTaskMap stores a
 * class under a name. findTaskConstructor loads that class by name and finds its (Activity,
 * Handler) constructor. newInstance then calls that constructor. Any failure along the way is
 * printed and yields null, so each step's caller must check for null.
 */
package com.talnerix.pointofsale.posBaxiIris.tasks;

import android.app.Activity;
import android.os.Handler;

import com.talnerix.pointofsale.posBaxiIris.POSView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class TaskResolver
{
    /**
     * Static, so the mapping is shared by the whole process; registering the same name again
     * replaces the earlier class.
     */
    private static HashMap<String, String> messageHandlers = new HashMap<>();
    public static void addTaskMap(String methodName, Class taskClass)
    {
        messageHandlers.put(methodName, taskClass.getCanonicalName());
    }
    public static Constructor findTaskConstructor(String methodName)
    {
        Constructor taskConstructor = null;
        String className = messageHandlers.get(methodName);
        if (className != null)
        {
            try {
                Class taskClass = Class.forName(className);
                // getConstructor finds only a public constructor whose parameters are exactly
                // (Activity, Handler).
                taskConstructor = taskClass.getConstructor(Activity.class, Handler.class);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return taskConstructor;
    }
    /**
     * A null constructor gives null without any call; the POSView is passed as the Activity
     * argument.
     */
    public static Task newInstance(Constructor taskConstructor, POSView activity, Handler activityHandler)
    {
        Task r = null;
        if (taskConstructor != null)
        {
            try {
                r = (Task)taskConstructor.newInstance(activity, activityHandler);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return r;
    }
}
