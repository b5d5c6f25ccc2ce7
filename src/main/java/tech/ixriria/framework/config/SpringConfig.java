/*
 * Boots the web application as a servlet initializer with no root context and one servlet context
 * built from SpringMvcConfig and SpringWebSocketConfig. The DispatcherServlet is mapped to "/".
 * The context is captured when the base class creates it, then refreshed in onStartup. The
 * ServletContextInitializer beans found there are run in order against the servlet container.
 */
package tech.ixriria.framework.config;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.support.AbstractAnnotationConfigDispatcherServletInitializer;

/**
 * With the default filters still active, these regexes add classes by name; the dots match any
 * character, so tech.kydf.user.service.UserService matches ".*.service.*".
 */
@Configuration
@ComponentScan(basePackages = {"tech.kydf","tech.ixriria", "one.xuelun"}, includeFilters = {
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = ".*.action.*"),
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = ".*.service.*"),
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = ".*.mapper.*"),
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = ".*.config.*"),
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = ".*.interceptor.*"),
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = ".*.task.*")
})
public class SpringConfig extends AbstractAnnotationConfigDispatcherServletInitializer {

  // Assigned in createServletApplicationContext, which super.onStartup calls while registering the
  // DispatcherServlet; onStartup depends on that order.
  private AnnotationConfigWebApplicationContext context;

  @Override
  protected WebApplicationContext createServletApplicationContext() {
    // The cast holds because this base class builds an AnnotationConfigWebApplicationContext from
    // getServletConfigClasses.
    context = (AnnotationConfigWebApplicationContext) super.createServletApplicationContext();
    return context;
  }

  /**
   * Refreshes the context before the DispatcherServlet starts, so that the ServletContextInitializer
   * beans (PageOffice's servlet among them) register while the container still accepts servlets.
   */
  @Override
  public void onStartup(ServletContext servletContext) throws ServletException {
    super.onStartup(servletContext);
    // The servlet context is set before refresh, so beans that need it can receive it during
    // initialization.
    context.setServletContext(servletContext);
    context.refresh();
    // orderedStream honours @Order and Ordered, so initializers register servlets and filters in a
    // fixed order.
    for (ServletContextInitializer initializer : context.getBeanProvider(ServletContextInitializer.class).orderedStream().toList()) {
      initializer.onStartup(servletContext);
    }
  }

  @Override
  protected Class<?>[] getRootConfigClasses() {
    // An empty array means no root context is created, so every scanned bean lives in the servlet
    // context.
    return new Class<?>[0];
  }

  @Override
  protected Class<?>[] getServletConfigClasses() {
    return new Class<?>[]{SpringMvcConfig.class, SpringWebSocketConfig.class};
  }

  @Override
  protected String[] getServletMappings() {
    // Mapping "/" makes the DispatcherServlet the container's default servlet.
    return new String[]{"/"};
  }
}
