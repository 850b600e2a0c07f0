/*
 * Reflection helpers for classes that may be absent: checking a class, making one through its
 * no-arg constructor, or calling a public static method. Failures turn into false or null.
 */
package com.ralledor.sdk.utils

/**
 * 通过反射使用可选模块中的类
 */
object ClazzUtil {
    fun checkClazz(className: String): Boolean {
        return try {
            // Class.forName also initializes the class, running its static initializers.
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * @return 类的新实例, 失败时为 null
     */
    fun invokeClass(className: String): Any? {
        return try {
            Class.forName(className).getDeclaredConstructor().newInstance()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * @return 静态方法的返回值, 失败时为 null
     */
    fun invokeStaticMethod(className: String, methodName: String, args: Array<out Any?>, parameterTypes: Array<out Class<*>>): Any? {
        return try {
            // A method that itself returns null looks the same as a failure.
            Class.forName(className).getMethod(methodName, *parameterTypes).invoke(null, *args)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
