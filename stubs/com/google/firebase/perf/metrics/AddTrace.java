/*
 * Stand-in for Firebase Performance Monitoring's method-trace annotation
 * (com.google.firebase.perf.metrics.AddTrace), not served by any registry; nothing reads it here.
 */
package com.google.firebase.perf.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface AddTrace {
    String name();
}
