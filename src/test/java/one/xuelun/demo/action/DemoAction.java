/*
 * Controller called by the web tests. It echoes a request body, returns plain text, binds date
 * parameters, renders a view, counts uploaded bytes and reports the thread names of an async call.
 */
package one.xuelun.demo.action;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

import one.xuelun.demo.service.DemoService;

@Controller
public class DemoAction {
    /**
     * Raised by echo so that the interceptor test can tell whether the handler ran; volatile makes
     * a request thread's write visible to the test thread.
     */
    public static volatile int calls;

    @Autowired
    private DemoService service;

    public static class Item {
        public String name;
        public LocalDate day;
        public LocalDateTime at;
        public Date when;
    }

    @ResponseBody
    @PostMapping("/echo")
    public Item echo(@RequestBody Item item) {
        calls++;
        return item;
    }

    @ResponseBody
    @GetMapping("/text")
    public String text() {
        return "你好";
    }

    @ResponseBody
    @GetMapping("/param")
    public String param(@RequestParam LocalDate day, @RequestParam LocalDateTime at, @RequestParam("at") Date when) {
        // With at at 08:30 the answer is the next day, then 30, then at's epoch milliseconds in
        // the default zone.
        return day.plusDays(1) + "|" + at.getMinute() + "|" + when.getTime();
    }

    @GetMapping("/home")
    public String home(Model model) {
        model.addAttribute("items", new String[]{"a", "b"});
        // Returns a view name rather than a body, because this method has no @ResponseBody.
        return "home";
    }

    @ResponseBody
    @PostMapping("/upload")
    public long upload(@RequestParam MultipartFile file) throws Exception {
        return file.getBytes().length;
    }

    @ResponseBody
    @GetMapping("/async")
    public Map<String, String> async() throws Exception {
        // get() waits for the async result; the two names differ only when the service ran on
        // another thread.
        return Map.of("request", Thread.currentThread().getName(), "async", service.threadName().get());
    }
}
