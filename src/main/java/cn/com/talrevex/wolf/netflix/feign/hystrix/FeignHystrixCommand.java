/*
 * Runtime-kept annotation for methods or types that holds Hystrix group, command and thread-pool
 * keys plus an array of property settings.
 */
package cn.com.talrevex.wolf.netflix.feign.hystrix;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface FeignHystrixCommand {

    String groupKey() default "";

    String commandKey() default "";

    String threadPoolKey() default "";

    FeignHystrixProperty[] properties() default {};
}
