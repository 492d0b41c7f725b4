// Stand-in for the host platform's API gateway, which starts the program: serves the controllers
// named in the arguments as JSON over HTTP, after loading the data files into the store.
// Arguments: the port, then data files ({"entity": [{field: value}, ...]}) and controller classes.
package kd.bos.openapi.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

public class GatewayServer {

    private final Map<String, Object[]> routes = new HashMap<>();

    public static void main(String[] args) throws Exception {
        GatewayServer gateway = new GatewayServer();
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            if (new File(arg).isFile()) {
                loadData(Files.readString(new File(arg).toPath()));
            } else {
                gateway.register(Class.forName(arg).getDeclaredConstructor().newInstance());
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", gateway::handle);
        server.start();
        System.out.println("Serving on port " + args[0] + ": " + gateway.routes.keySet());
    }

    static void loadData(String text) {
        JSON.parseObject(text).forEach((entityName, records) -> {
            for (Object record : (JSONArray) records) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
                ((JSONObject) record).forEach(object::set);
                SaveServiceHelper.save(new DynamicObject[] {object});
            }
        });
    }

    void register(Object controller) {
        ApiMapping mapping = controller.getClass().getAnnotation(ApiMapping.class);
        String prefix = mapping == null ? "" : mapping.value();
        for (Method method : controller.getClass().getMethods()) {
            if (method.isAnnotationPresent(ApiPostMapping.class)) {
                routes.put("POST " + prefix + method.getAnnotation(ApiPostMapping.class).value(), new Object[] {controller, method});
            } else if (method.isAnnotationPresent(ApiGetMapping.class)) {
                routes.put("GET " + prefix + method.getAnnotation(ApiGetMapping.class).value(), new Object[] {controller, method});
            }
        }
    }

    void handle(HttpExchange exchange) throws java.io.IOException {
        Object[] route = routes.get(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        int status = 404;
        Object result = CustomApiResult.fail("404", "no such API");
        if (route != null) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ServiceApiContext.getResponse().setHttpStatus(200);
            try {
                result = call(route[0], (Method) route[1], body, exchange.getRequestURI().getRawQuery());
                status = ServiceApiContext.getResponse().getHttpStatus();
            } catch (InvocationTargetException e) {
                status = 500;
                result = CustomApiResult.fail("500", e.getCause().getMessage());
            } catch (Exception e) {
                status = 400;
                result = CustomApiResult.fail("400", e.getMessage());
            }
        }
        byte[] answer = JSON.toJSONString(result, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Object call(Object controller, Method method, String body, String query) throws Exception {
        Parameter[] parameters = method.getParameters();
        JSONObject values = new JSONObject();
        if (method.isAnnotationPresent(ApiGetMapping.class) && query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        } else if (body.trim().startsWith("{")) {
            values = JSON.parseObject(body);
        }
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            ApiParam param = parameter.getAnnotation(ApiParam.class);
            if (parameter.isAnnotationPresent(ApiRequestBody.class)) {
                args[i] = parameter.getType() == String.class ? body : JSON.parseObject(body, parameter.getParameterizedType());
            } else if (param != null) {
                args[i] = values.getObject(parameter.getName(), parameter.getParameterizedType());
                if (args[i] == null && param.required()) {
                    throw new IllegalArgumentException("missing parameter: " + parameter.getName());
                }
            }
        }
        return method.invoke(controller, args);
    }
}
