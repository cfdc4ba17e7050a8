// Stand-in for the host engine's HTTP interceptor, run before and after a URI handler.
package org.norsator.symmetric.web;

import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface IInterceptor {

    boolean before(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException;

    void after(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException;
}
