/*
 * Handles a failed login by leaving a message in the HTTP session and redirecting to the login
 * page under the application's context path.
 */
package com.elneren.rcc.store.web.security

import org.springframework.security.core.AuthenticationException
import org.springframework.security.web.authentication.AuthenticationFailureHandler
import com.elneren.util.Logger
import javax.servlet.http.{HttpServletResponse, HttpServletRequest}

class AuthenticationFailureHandlerImpl extends AuthenticationFailureHandler with Logger {
  def onAuthenticationFailure(request: HttpServletRequest, response: HttpServletResponse, ex: AuthenticationException) {
    if(log.isDebugEnabled) log.debug("Authentication failed")
    // getSession(true) creates a session if none exists, so the message is still there after the
    // redirect.
    val session = request.getSession(true)
    session.setAttribute("login.message", "Authentication was not successful")
    response.sendRedirect(request.getContextPath+"/login")
  }
}
