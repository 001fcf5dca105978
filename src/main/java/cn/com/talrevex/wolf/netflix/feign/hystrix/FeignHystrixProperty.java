package cn.com.talrevex.wolf.netflix.feign.hystrix;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One Hystrix property of a {@link FeignHystrixCommand}, e.g.
 * {@code @FeignHystrixProperty(name = "execution.isolation.thread.timeoutInMilliseconds", value = "3000")}.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface FeignHystrixProperty {

    String name();

    String value();
}
