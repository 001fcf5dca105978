/*
 * Declares a Feign-style interface with the annotations and reads them back by reflection, showing
 * that they are kept at run time on both the interface and its method. FeignHystrixProperty has an
 * empty target list, so it appears only nested inside the properties array.
 */
package cn.com.talrevex.wolf.netflix.feign.hystrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FeignHystrixCommandTest {

	@HystrixDisabled
	@FeignHystrixCommand(groupKey = "users")
	interface UserClient {
		@FeignHystrixCommand(commandKey = "find", threadPoolKey = "userPool", properties = {
				@FeignHystrixProperty(name = "execution.isolation.thread.timeoutInMilliseconds", value = "3000")})
		String find(String id);
	}

	@Test
	public void declarationsAreReadAtRunTime() throws Exception {
		assertTrue(UserClient.class.isAnnotationPresent(HystrixDisabled.class));
		assertEquals("users", UserClient.class.getAnnotation(FeignHystrixCommand.class).groupKey());
		FeignHystrixCommand command = UserClient.class.getMethod("find", String.class).getAnnotation(FeignHystrixCommand.class);
		assertEquals("userPool", command.threadPoolKey());
		FeignHystrixProperty property = command.properties()[0];
		assertEquals("execution.isolation.thread.timeoutInMilliseconds", property.name());
		assertEquals("3000", property.value());
	}
}
