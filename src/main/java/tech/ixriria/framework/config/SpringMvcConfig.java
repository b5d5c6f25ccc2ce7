/*
 * Sets up Spring MVC: message converters for text and JSON, JSP view resolution, a default
 * interceptor, multipart uploads, java.time formats for Jackson, a Server servlet on fixed URLs,
 * and a custom converter. The date patterns come from spring.jackson.* properties with defaults.
 * The four serializer and deserializer beans built from them are used both by the Boot builder
 * customizers and by objectMapper, which feeds the JSON converter. configureMessageConverters puts
 * in its own Jackson converter, whose read method turns URL-encoded form bodies back into JSON
 * before parsing.
 */
package tech.ixriria.framework.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.zhuozhengsoft.pageoffice.poserver.Server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.JarScanner;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.core.env.Environment;
import org.springframework.format.FormatterRegistry;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonInputMessage;
import org.springframework.util.StreamUtils;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.config.annotation.DefaultServletHandlerConfigurer;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.InternalResourceViewResolver;
import org.springframework.web.servlet.view.JstlView;

import tech.ixriria.framework.interceptor.DefaultInterceptor;

@Configuration 
@EnableWebMvc
@EnableAsync
// Lets every advisor bean apply, SingleThreadDBGlobalLockConfig's locks among them.
@EnableAspectJAutoProxy
@ComponentScan(basePackages = {"tech.kydf", "tech.ixriria", "one.xuelun"}, includeFilters = {
		@ComponentScan.Filter(type = FilterType.REGEX, pattern = ".*.action.*")
})
public class SpringMvcConfig implements WebMvcConfigurer {
	// Read only in servletRegistrationBean for pageoffice.license.
	@Autowired
	Environment env;

	// pattern formats LocalDate values and timePattern formats LocalDateTime values, in both
	// directions.
	@Value("${spring.jackson.date-format:yyyy-MM-dd}")
	private String pattern;
	@Value("${spring.jackson.date-time-format:yyyy-MM-dd HH:mm:ss}")
	private String timePattern;

	// Registered in addFormatters, so it takes part in converting request values during data
	// binding.
	@Autowired
	private CustomParamParserConfig config;

	@Override
	public void configureDefaultServletHandling(DefaultServletHandlerConfigurer configurer) {
		// Requests that no handler maps are forwarded to the container's default servlet, so
		// static files are still served.
		configurer.enable();
	}

    @Bean
    public MultipartResolver multipartResolver() {
        // The limit is 1024 × 1024 × 1024 bytes, which is 1 GiB.
        CommonsMultipartResolver resolver = new CommonsMultipartResolver();
        resolver.setMaxUploadSize(1024L * 1024 * 1024); // 设置上传大小
        return resolver;
    }

	@Bean
	public LocalDateTimeSerializer localDateTimeSerializer(){
		// Other bean methods in this class call these factory methods directly. In a
		// @Configuration class those calls return the container's singleton instead of building a
		// new object.
		return new LocalDateTimeSerializer(DateTimeFormatter.ofPattern(timePattern));
	}

	@Bean
	public LocalDateTimeDeserializer localDateTimeDeserializer(){
		return new LocalDateTimeDeserializer(DateTimeFormatter.ofPattern(timePattern));
	}

	@Bean
	public LocalDateSerializer localDateSerializer(){
		return new LocalDateSerializer(DateTimeFormatter.ofPattern(pattern));
	}

	@Bean
	public LocalDateDeserializer localDateDeserializer(){
		return new LocalDateDeserializer(DateTimeFormatter.ofPattern(pattern));
	}

	@Bean
	public Jackson2ObjectMapperBuilderCustomizer jackson2ObjectMapperBuilderCustomizer() {
		// These customizers act on Boot's Jackson2ObjectMapperBuilder. objectMapper below builds
		// its mapper without that builder, so it registers the same serializers itself.
		return builder -> {
			builder.serializerByType(LocalDateTime.class, localDateTimeSerializer());
			builder.serializerByType(LocalDate.class, localDateSerializer());
		};
	}

	@Bean
	public Jackson2ObjectMapperBuilderCustomizer jackson2ObjectMapperBuilderDeserializerCustomizer() {
		return builder -> {
			builder.deserializerByType(LocalDateTime.class, localDateTimeDeserializer());
			builder.deserializerByType(LocalDate.class, localDateDeserializer());
		};
	}

	@Bean
	public ObjectMapper objectMapper() {
	    ObjectMapper objectMapper = new ObjectMapper();
		// This fixed pattern applies to java.util.Date only; the java.time types use the patterns
		// from the properties.
		objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		objectMapper.findAndRegisterModules().registerModules(new JavaTimeModule());
		// This module is registered after JavaTimeModule, so for LocalDate and LocalDateTime its
		// serializers, which use the configured patterns, take the place of JavaTimeModule's
		// defaults.
		SimpleModule module = new SimpleModule();
		module.addSerializer(localDateTimeSerializer());
		module.addSerializer(localDateSerializer());

		module.addDeserializer(LocalDateTime.class, localDateTimeDeserializer());
		module.addDeserializer(LocalDate.class, localDateDeserializer());
		objectMapper.registerModules(module);
		return objectMapper;
	}

    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
		// Any Jackson converter already in the list is dropped, so the one built below is the only
		// one left.
		converters.removeIf(httpMessageConverter -> httpMessageConverter instanceof MappingJackson2HttpMessageConverter);
        StringHttpMessageConverter string = new StringHttpMessageConverter();
        List<MediaType> types = new ArrayList<MediaType>();
        types.add(MediaType.TEXT_PLAIN);
		types.add(MediaType.TEXT_HTML);
		string.setDefaultCharset(StandardCharsets.UTF_8);
        string.setSupportedMediaTypes(types);
        // The string converter is added first. A String result sent as text/plain or text/html is
        // written by it in UTF-8.
        converters.add(string);

		MappingJackson2HttpMessageConverter jackson = new MappingJackson2HttpMessageConverter(objectMapper()) {
			// The servlet request gives a form post's body back from its parameters, URL-encoded:
			// decode it to the JSON that was posted.
			@Override
			public Object read(Type type, Class<?> contextClass, HttpInputMessage input) throws IOException {
				// Requests of any other content type are parsed as normal JSON.
				if (!MediaType.APPLICATION_FORM_URLENCODED.includes(input.getHeaders().getContentType()))
					return super.read(type, contextClass, input);
				String body = StreamUtils.copyToString(input.getBody(), StandardCharsets.UTF_8);
				// The trailing "=" is stripped and the rest is decoded. For example,
				// %7B%22a%22%3A1%7D= becomes {"a":1}.
				byte[] json = URLDecoder.decode(StringUtils.removeEnd(body, "="), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
				return super.read(type, contextClass, new MappingJacksonInputMessage(new ByteArrayInputStream(json), input.getHeaders()));
			}
		};

		types = new ArrayList<MediaType>();
		types.add(MediaType.APPLICATION_JSON);
		// Form-urlencoded is listed here so that this converter is chosen for such bodies and the
		// read override above runs.
		types.add(MediaType.APPLICATION_FORM_URLENCODED);
		// Every JSON response is written indented.
		jackson.setPrettyPrint(true);
		jackson.setDefaultCharset(StandardCharsets.UTF_8);
		jackson.setSupportedMediaTypes(types);
        converters.add(jackson);
    }


    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
		InternalResourceViewResolver resolver = new InternalResourceViewResolver();
		resolver.setPrefix("/");
		resolver.setSuffix(".jsp");
		resolver.setViewClass(JstlView.class);
		resolver.setExposeContextBeansAsAttributes(true);
		// The prefix and suffix map a view name such as index to /index.jsp. Order 0 ranks this
		// resolver ahead of any resolver with a higher order value.
		resolver.setOrder(0);
		registry.viewResolver(resolver);
    }

	// 拦截器
	@Bean("springMvcDefaultInterceptor")
	public DefaultInterceptor defaultInterceptor() {
		return new DefaultInterceptor();
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// defaultInterceptor() returns the singleton bean here. Since no path patterns are given,
		// the interceptor runs for every handled request.
		registry.addInterceptor(defaultInterceptor());
	}

	@Bean
	public ServletRegistrationBean<Server> servletRegistrationBean() {
		Server poserver = new Server();
		// The system path is set only when the property is not empty; otherwise the Server keeps
		// its own default.
		if (StringUtils.isNotEmpty(env.getProperty("pageoffice.license")))
			poserver.setSysPath(env.getProperty("pageoffice.license"));

		ServletRegistrationBean<Server> srb = new ServletRegistrationBean<>(poserver);
		// All four paths are routed to the same Server servlet.
		srb.addUrlMappings("/poserver.zz");
		srb.addUrlMappings("/posetup.exe");
		srb.addUrlMappings("/pageoffice.js");
		srb.addUrlMappings("/jquery.min.js");
		return srb;
	}

	@Bean
	public ServletContextInitializer servletContextInitializer() {
		try {
			// Puts a StandardJarScanner into the servlet context under the JarScanner attribute.
			// With setScanManifest(false), Class-Path entries in jar manifests are not followed
			// during jar scanning.
			return context -> context.setAttribute(JarScanner.class.getName(), new StandardJarScanner() {
				{
					setScanManifest(false);
				}
			});
		} catch (Throwable t) {
			return null;
		}
	}

	// 自定义参数解析器配置
	@Override
	public void addFormatters(FormatterRegistry registry) {
		// config must be a Spring converter type for this call to accept it.
		registry.addConverter(config);
	}
}
