/*
 * Configures a Spring Velocity resolver to build toolbox views, setting each view's URL from the
 * configured prefix, view name and suffix.
 */
package cn.com.talrevex.wolf.spring.velocity;

import org.springframework.web.servlet.view.AbstractUrlBasedView;
import org.springframework.web.servlet.view.velocity.VelocityToolboxView;

/**
 * Resolves Velocity views as toolbox views.
 */
public class VelocityViewResolver extends org.springframework.web.servlet.view.velocity.VelocityViewResolver {

	/**
	 * Any view class configured on this resolver must be assignable to VelocityToolboxView.
	 */
	@Override
	@SuppressWarnings({ "rawtypes" })
	protected Class requiredViewClass() {
		return VelocityToolboxView.class;
	}

	@Override
	protected AbstractUrlBasedView buildView(String viewName) throws Exception {
		AbstractUrlBasedView view = super.buildView(viewName);
		// For example, prefix "views/", name "home" and suffix ".vm" give the URL "views/home.vm".
		String url = getPrefix() + viewName + getSuffix();
		view.setUrl(url);
		return view;
	}

}
