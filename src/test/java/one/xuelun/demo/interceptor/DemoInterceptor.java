/*
 * Interceptor that records each callback in the order it is called and turns away requests
 * carrying an X-Stop header. It implements no interface: its three methods match the
 * HandlerInterceptor callbacks by name and parameters. The static list lets tests see which
 * callbacks ran.
 */
package one.xuelun.demo.interceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

import tech.ixriria.framework.annontation.SpringWebInterceptor;

@Component
@SpringWebInterceptor
public class DemoInterceptor {
    /**
     * Request threads add to this while the test thread reads it, hence a copy-on-write list.
     */
    public static final List<String> seen = new CopyOnWriteArrayList<>();

    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        seen.add("pre");
        // Any X-Stop value, even an empty one, ends the request here with 403, and the handler is
        // not reached.
        if (request.getHeader("X-Stop") != null) {
            response.setStatus(403);
            return false;
        }
        return true;
    }

    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView mv) {
        seen.add("post");
    }

    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception e) {
        seen.add("after");
    }
}
