// Stand-in for the chassis lifecycle api: a bean method that runs when its lifecycle group activates.
package com.e1c.chassis.app.lifecycle.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Activate {
}
