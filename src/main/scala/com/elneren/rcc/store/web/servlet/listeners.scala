/*
 * At web-app startup, fetches beans from the Spring root web application context, stores the
 * result of configQuery.findAppConfig() as a servlet context attribute, and loads two static
 * config beans. For each new HTTP session, a Session built from that stored config's defaultStore
 * is placed in the session under Config.sessionName. The session listener relies on the context
 * listener having run first; without the attribute, the cast yields null and reading defaultStore
 * throws a NullPointerException.
 */
package com.elneren.rcc.store.web.servlet

import javax.servlet.ServletContextListener
import javax.servlet.ServletContextEvent
import org.springframework.web.context.support.WebApplicationContextUtils
import com.pj.model.ConfigQuery
import com.elneren.rcc.store.Config
import com.elneren.StaticConfig
import javax.servlet.http.HttpSessionListener
import javax.servlet.http.HttpSessionEvent
import com.elneren.util.Logger
import com.elneren.rcc.store.web.Session
import com.pj.bean.AppConfig

class StoreServletContextListener extends ServletContextListener {
  def contextInitialized(sce: ServletContextEvent) {
    val servletCtx = sce.getServletContext()
    // getRequiredWebApplicationContext throws IllegalStateException when no root Spring context is
    // registered, so startup fails here rather than later.
    val configQuery = WebApplicationContextUtils.getRequiredWebApplicationContext(servletCtx).getBean("configQuery").asInstanceOf[ConfigQuery]
    servletCtx.setAttribute(Config.appConfigName, configQuery.findAppConfig())

    val staticConfig = WebApplicationContextUtils.getRequiredWebApplicationContext(servletCtx).getBean("staticConfig").asInstanceOf[StaticConfig]
    staticConfig.load()

    val storeStaticConfig = WebApplicationContextUtils.getRequiredWebApplicationContext(servletCtx).getBean("storeStaticConfig").asInstanceOf[com.elneren.rcc.store.StaticConfig]
    storeStaticConfig.load()
  }

  def contextDestroyed(sce: ServletContextEvent) {
  }
}

class StoreSessionListener extends HttpSessionListener with Logger {
  def sessionCreated(se: HttpSessionEvent) {
    val appConfig = se.getSession().getServletContext().getAttribute(Config.appConfigName).asInstanceOf[AppConfig]
    // Every session starts on the configured default store, read from the context attribute set at
    // startup.
    val session = new Session(appConfig.defaultStore)
    se.getSession().setAttribute(Config.sessionName, session)
  }

  def sessionDestroyed(se: HttpSessionEvent) {
  }
}
