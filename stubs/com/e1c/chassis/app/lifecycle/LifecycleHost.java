// Stand-in for the chassis lifecycle host: activates or deactivates a lifecycle group by calling
// each bean method of the Spring context marked @Activate, or @Deactivate, in that @LifecycleGroup.
package com.e1c.chassis.app.lifecycle;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.context.ApplicationContext;

public final class LifecycleHost {
	private final ApplicationContext context;

	public LifecycleHost(ApplicationContext context) {
		this.context = context;
	}

	public void activate(String group) {
		run(group, Activate.class);
	}

	public void deactivate(String group) {
		run(group, Deactivate.class);
	}

	private void run(String group, Class<? extends Annotation> phase) {
		for (String name : context.getBeanDefinitionNames()) {
			Object bean = context.getBean(name);
			for (Method method : bean.getClass().getDeclaredMethods()) {
				LifecycleGroup methodGroup = method.getAnnotation(LifecycleGroup.class);
				if (methodGroup == null || !methodGroup.value().equals(group) || !method.isAnnotationPresent(phase)) {
					continue;
				}
				method.setAccessible(true);
				try {
					method.invoke(bean);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException("Lifecycle method " + method + " failed.", e.getCause());
				}
			}
		}
	}
}
