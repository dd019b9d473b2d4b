// Stand-in for the chassis lifecycle api: names the lifecycle group of an @Activate or @Deactivate method.
package com.e1c.chassis.app.lifecycle.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LifecycleGroup {
	String value();
}
