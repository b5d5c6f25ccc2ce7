/*
 * Spring MVC interceptor that passes each request lifecycle callback on to every bean annotated
 * SpringWebInterceptor. It calls a method of the same name and parameters on each bean by
 * reflection, so the beans need implement no interface. Every callback first calls init, which
 * fetches the annotated beans through SpringContextHolder again and republishes the array.
 * preHandle stops at the first bean that returns false or fails and returns that outcome, and it
 * returns true when there are no beans.
 */
package tech.ixriria.framework.interceptor;

import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.AsyncHandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

import tech.ixriria.framework.annontation.SpringWebInterceptor;
import tech.ixriria.framework.config.SpringContextHolder;

@Component("_ZZ_DefaultInterceptor")
public class DefaultInterceptor implements AsyncHandlerInterceptor {

    /**
     * Volatile, and init builds a local array before assigning it, so a request thread never sees
     * a half-filled array published by another.
     */
    volatile Object[] beanObj = null;

    private void init() {
        Map<String, Object> beans = SpringContextHolder.getBeanWithAnnontation(SpringWebInterceptor.class);
        if (beans != null) {
            // Filled before it is shared, as requests call init at the same time.
            Object[] objs = new Object[beans.size()];
            int i = 0;
            for (Object obj : beans.values()) {
                objs[i] = obj;
                i++;
            }
            beanObj = objs;
        }
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        boolean ret = true;
        init();
        if (beanObj != null) {
            for (Object obj : beanObj) {
                try {
                    // getMethod finds only public methods, inherited ones included, and the
                    // parameter types must match exactly.
                    Method method = obj.getClass().getMethod("preHandle", HttpServletRequest.class, HttpServletResponse.class, Object.class);
                    if (null != method) {
                        // A method returning null or something other than Boolean throws when the
                        // result is cast or unboxed, and the general catch turns that into a
                        // refusal.
                        ret = (Boolean) method.invoke(obj, request, response, handler);
                    }
                    if (!ret) {
                        break;
                    }
                } catch (NoSuchMethodException | IllegalAccessException e) {
                } catch (Exception e) {
                    // Exceptions from the bean itself arrive wrapped in InvocationTargetException
                    // and end here, denying the request; a missing or inaccessible method is
                    // skipped with ret unchanged. Example: if A returns true, B has no preHandle
                    // and C returns false, then A runs, B is skipped, C runs and the result is
                    // false.
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public void postHandle(HttpServletRequest httpServletRequest, HttpServletResponse response, Object o, ModelAndView modelAndView) throws Exception {
        init();
        if (beanObj != null) {
            for (Object obj : beanObj) {
                try {
                    Method method = obj.getClass().getMethod("postHandle", HttpServletRequest.class, HttpServletResponse.class, Object.class, ModelAndView.class);
                    if (null != method) {
                        // In the later callbacks every failure, including a missing method, is
                        // swallowed, and each remaining bean is still called.
                        method.invoke(obj, httpServletRequest, response, o, modelAndView);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void afterCompletion(HttpServletRequest httpServletRequest, HttpServletResponse response, Object o, Exception e) throws Exception {
        init();
        if (beanObj != null) {
            for (Object obj : beanObj) {
                try {
                    Method method = obj.getClass().getMethod("afterCompletion", HttpServletRequest.class, HttpServletResponse.class, Object.class, Exception.class);
                    if (null != method) {
                        method.invoke(obj, httpServletRequest, response, o, e);
                    }
                } catch (Exception e1) {
                }
            }
        }

    }

    @Override
    public void afterConcurrentHandlingStarted(HttpServletRequest httpServletRequest, HttpServletResponse response, Object o) throws Exception {
        init();
        if (beanObj != null) {
            for (Object obj : beanObj) {
                try {
                    Method method = obj.getClass().getMethod("afterConcurrentHandlingStarted", HttpServletRequest.class, HttpServletResponse.class, Object.class);
                    if (null != method) {
                        method.invoke(obj, httpServletRequest, response, o);
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
