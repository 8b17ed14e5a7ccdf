/*
 * Redirects each request to a versioned URL under a configured path prefix unless it already fits
 * the current version. init normalizes the "path" init parameter once; each doFilter call then
 * reloads app.json when its modification time changes, asks mustRedirect whether to redirect, and
 * has getRedirectUrl rebuild the target, keeping the query string. The fields mode, version and
 * configModifyTime are shared by all requests and written in loadConfig, which is synchronized
 * like mustRedirect. While path is still "@path@", every request passes straight through.
 */
package com.callavel.resource.filter;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResourceFilter implements Filter {
    private static final String CONFIG_NAME = "app.json";
    /**
     * Stores the lastModified value of the app.json that was last read; app.json is parsed again
     * only when the file's value differs from this.
     */
    private long configModifyTime = 0;
    private String path = "";
    private int mode = 0; // 1-开发模式，页面存在则不重定向；其他-发布模式，请求路径不以当前版本开头则重定向
    /**
     * Stays empty until app.json is first read, so the versioned prefix is then just path + "/".
     */
    private String version = "";

    public void destroy() {
    }

    /**
     * Drops one trailing slash so the result can be stripped from the front of path in loadConfig.
     */
    private String getContextPath(HttpServletRequest req) {
        String contextPath = req.getContextPath();
        if (contextPath.endsWith("/")) {
            contextPath = contextPath.substring(0, contextPath.length() - 1);
        }
        return contextPath;
    }

    /**
     * Example: path "/app", version "v-2-", uri "/app/v-1-/index.html", query "x=1": page is
     * "/v-1-/index.html", split gives ["", "v-1-", "index.html"], so page becomes "/index.html"
     * and the result is "/app/v-2-/index.html?x=1". A URI outside path throws, and the exception
     * leaves doFilter.
     */
    private String getRedirectUrl(HttpServletRequest req, String uri) {
        // uri规律：path+page，若page的第一段是/v-yyy-/形式的版本号，则去掉该段，
        // 再拼成path+"/"+version+page，并保留查询参数
        String prefix = this.path;
        if (uri.startsWith(prefix)) {
            String page = uri.substring(prefix.length());
            if (page.contains("/")) {
                String[] segments = page.split("/");
                if (segments.length > 1) {
                    String curVersion = segments[1];
                    if (curVersion.startsWith("v-") && curVersion.endsWith("-")) {
                        page = page.substring(("/" + curVersion).length());
                    }
                }
            }
            String result = prefix + "/" + this.version + page;
            String queryString = req.getQueryString();
            if (queryString != null && !queryString.equals("")) {
                result += "?" + req.getQueryString();
            }
            return result;
        } else {
            throw new RuntimeException("非法的路径: " + uri + "，原因：不是以" + prefix + "开头！");

        }
    }

    private synchronized boolean mustRedirect(HttpServletRequest req, String uri) {
        if (this.mode == 1) {
            // 开发模式，判断页面是否存在，存在则不重定向
            String curPath = req.getSession(true).getServletContext().getRealPath(getRequestPathInfo(req));
            File file = new File(curPath);
            if (file.exists() && file.isFile()) {
                return false;
            } else {
                // A missing page already under path + "/" + version passes on (to a 404), as the
                // redirect would point to itself.
                return !uri.startsWith(this.path + "/" + this.version);
            }
        } else {
            // In any mode other than 1, a URI outside path + "/" + version is redirected even when
            // the file exists.
            String prefix = this.path + "/" + this.version;
            return !uri.startsWith(prefix);
        }
    }

    /**
     * Rebuilds the context-relative request path, preferring the include attributes so an included
     * request resolves to the included resource. Example: servlet path "/a/" and path info "/b"
     * join to "/a/b" rather than "/a//b"; a result without a leading slash gets one.
     */
    public String getRequestPathInfo(HttpServletRequest request) {
        String servletPath = (String) request.getAttribute("javax.servlet.include.servlet_path");
        if (servletPath == null) {
            servletPath = request.getServletPath();
            if (servletPath == null) {
                servletPath = "";
            }
        }

        String pathInfo = (String) request.getAttribute("javax.servlet.include.path_info");
        if (pathInfo == null) {
            pathInfo = request.getPathInfo();
            if (pathInfo == null) {
                pathInfo = "";
            }
        }

        String requestPath = (servletPath.endsWith("/") && pathInfo.startsWith("/")) ? servletPath
                + pathInfo.substring(1) : servletPath + pathInfo;
        if (!requestPath.startsWith("/")) {
            requestPath = "/" + requestPath;
        }
        return requestPath;
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain filterChain) throws IOException,
            ServletException {
        if ("@path@".equals(this.path)) {
            // path仍是占位符，直接放行
            filterChain.doFilter(req, resp);
        } else {
            HttpServletRequest httpReq = (HttpServletRequest) req;
            HttpServletResponse httpResp = (HttpServletResponse) resp;

            // Runs before the redirect decision so edits to app.json take effect on the next
            // request without a restart.
            loadConfig(httpReq);

            // 获取请求地址（含应用路径）
            String uri = httpReq.getRequestURI();
            if (mustRedirect(httpReq, uri)) {
                String newUri = getRedirectUrl(httpReq, uri);

                httpResp.sendRedirect(newUri);
            } else {
                filterChain.doFilter(req, resp);
            }
        }
    }

    /**
     * path is compared against getRequestURI and so includes the context path, while getRealPath
     * wants a context-relative path. Example: context "/app", path "/app/web" gives
     * "/web/app.json".
     */
    private synchronized void loadConfig(HttpServletRequest req) {
        String contextPath = getContextPath(req);
        String prefix = this.path;
        if (prefix.startsWith(contextPath)) {
            prefix = prefix.substring(contextPath.length());
        }
        String configPath = req.getSession(true).getServletContext().getRealPath(prefix + "/" + CONFIG_NAME);
        File file = new File(configPath);
        // A missing app.json keeps the previous mode and version, including the defaults 0 and "".
        if (file.exists() && file.isFile() && file.lastModified() != this.configModifyTime) {
            String config = readFileToString(file);
            JSONObject json = (JSONObject) JSONObject.parse(config);
            // fastjson returns 0 for a missing "mode" key, which selects the publish behaviour.
            this.mode = json.getIntValue("mode");
            this.version = json.getString("version");
            this.configModifyTime = file.lastModified();
        }
    }

    /**
     * Reads the file as UTF-8 and ends every line with "\n". Read errors are rethrown unchecked,
     * and close errors are ignored so that each of the three streams still gets its close attempt.
     */
    private String readFileToString(File file) {
        FileInputStream in = null;
        InputStreamReader inputReader = null;
        BufferedReader reader = null;
        String str = null;
        StringBuffer buf = new StringBuffer();
        try {
            in = new FileInputStream(file);
            inputReader = new InputStreamReader(in, "UTF-8");
            reader = new BufferedReader(inputReader);
            while ((str = reader.readLine()) != null) {
                buf.append(str + "\n");
            }
        } catch (Exception e) {
            throw new RuntimeException(String.valueOf(e.getMessage()), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return buf.toString();
    }

    /**
     * A missing parameter leaves path empty, which every URI starts with. The trailing slash is
     * cut so path + "/" + version has one slash: " /app/ " becomes "/app".
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        this.path = filterConfig.getInitParameter("path");
        if (this.path != null) {
            this.path = this.path.trim();
            if (this.path.endsWith("/")) {
                this.path = this.path.substring(0, this.path.length() - 1);
            }
        } else {
            this.path = "";
        }
    }
}
