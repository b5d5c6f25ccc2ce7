/*
 * Puts itself in place of Spring MVC's @ResponseBody return-value processor and forwards every
 * call to the processor it replaced. Return values of @ResponseBody methods therefore pass through
 * this class while being handled exactly as before. afterPropertiesSet runs the swap once the
 * adapter has been injected, and the two interface methods depend on that swap having stored the
 * processor in handler.
 */
package tech.ixriria.framework.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.MethodParameter;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;

/**
 * 返回参数处理配置,替换@ResponseBody返回值处理器并委托给原处理器
 */
@Configuration
public class ResponseBodyHandler implements HandlerMethodReturnValueHandler, InitializingBean {

    /**
     * RequestMappingHandlerAdapter适配器，用于替换其中的返回值处理器
     */
    @Autowired
    RequestMappingHandlerAdapter requestMappingHandlerAdapter;
    /**
     * Filled in by overwriteHandler; if the adapter held more than one such processor, the last
     * one found is kept.
     */
    private RequestResponseBodyMethodProcessor handler;

    @Override
    public boolean supportsReturnType(MethodParameter methodParameter) {
        // Delegating keeps the set of supported return types the same as the replaced processor's.
        return handler.supportsReturnType(methodParameter);
    }

    @Override
    public void handleReturnValue(Object returnValue, MethodParameter methodParameter, ModelAndViewContainer modelAndViewContainer, NativeWebRequest nativeWebRequest) throws Exception {
        //交由原处理器处理返回值
        handler.handleReturnValue(returnValue, methodParameter, modelAndViewContainer, nativeWebRequest);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        overwriteHandler();//替换原方法处理器数组中的handler
    }

    /**
     * Builds a new list in the original order with this class in the processor's slot, so handler
     * precedence is unchanged: [A, processor, B] becomes [A, this, B].
     */
    public void overwriteHandler(){
        //获取返回值处理器数组
        List<HandlerMethodReturnValueHandler> unmodifiableList = requestMappingHandlerAdapter.getReturnValueHandlers();
        //创建自己的返回值处理器数组
         List<HandlerMethodReturnValueHandler> list = new ArrayList<>();
        for(int i=0;i<unmodifiableList.size();i++){
            if(unmodifiableList.get(i) instanceof RequestResponseBodyMethodProcessor){ //处理被@ResponseBody注解修饰的处理器
                handler = (RequestResponseBodyMethodProcessor) unmodifiableList.get(i);
                list.add(this);
            }else{
                list.add(unmodifiableList.get(i));
            }
        }
        // Replaces the adapter's whole handler list with the copy, since the swap is made on a new
        // list and not on the list the adapter returned.
        requestMappingHandlerAdapter.setReturnValueHandlers(list);
    }
}
