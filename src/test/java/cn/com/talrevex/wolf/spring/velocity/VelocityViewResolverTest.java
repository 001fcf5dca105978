/*
 * Boots a DispatcherServlet from velocity-servlet.xml, sends GET /hello with a name parameter
 * holding angle brackets, and expects the rendered page to carry the name HTML-escaped. It then
 * asks the configured resolver for a view that has no template and expects null, which in Spring's
 * resolver chain lets later resolvers try.
 */
package cn.com.talrevex.wolf.spring.velocity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The resolver inside Spring MVC's DispatcherServlet, configured by velocity-servlet.xml, with the
 * web application's files (templates, toolbox) on the test class path.
 */
public class VelocityViewResolverTest {

	@Test
	public void rendersTemplateWithToolsAndSkipsMissingOnes() throws Exception {
		MockServletConfig config = new MockServletConfig(new MockServletContext(), "velocity");
		config.addInitParameter("contextConfigLocation", "classpath:velocity-servlet.xml");
		DispatcherServlet servlet = new DispatcherServlet();
		// init builds the servlet's web application context, so the resolver bean can only be
		// looked up after this call.
		servlet.init(config);

		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/hello");
		request.setParameter("name", "<wolf>");
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		assertEquals("Hello, &lt;wolf&gt;!\n", response.getContentAsString());

		VelocityViewResolver resolver = servlet.getWebApplicationContext().getBean(VelocityViewResolver.class);
		assertNull(resolver.resolveViewName("missing", Locale.ROOT));
		servlet.destroy();
	}
}
