package com.elneren.rcc.store.web

import java.net.ServerSocket
import javax.servlet.{FilterChain, ServletContextEvent, ServletRequest, ServletResponse}
import javax.servlet.http.HttpSessionEvent
import org.h2.tools.RunScript
import org.springframework.core.io.FileSystemResourceLoader
import org.springframework.mock.web._
import org.springframework.web.context.ContextLoaderListener
import org.springframework.web.context.support.WebApplicationContextUtils
import org.springframework.web.filter.DelegatingFilterProxy
import org.springframework.web.servlet.DispatcherServlet
import com.elneren.rcc.store.web.servlet.{StoreServletContextListener, StoreSessionListener}

/** The webapp as web.xml joins it (listeners, security filter chain, DispatcherServlet) over an in-memory H2 with the demo data. */
object Web {
  private def freePort() = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
  /**
   * Each val gets its own freePort call.
   */
  val paypalPort, solrPort, smtpPort = freePort()
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the data
   * loaded by the scripts is still there for the app's connections.
   */
  val dbUrl = "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1"
  Map("db.url" -> dbUrl, "paypal.endpoint" -> s"http://localhost:$paypalPort/nvp",
    "paypal.approvalUrl" -> s"http://localhost:$paypalPort/approve?token=", "solr.url" -> s"http://localhost:$solrPort/solr/products",
    "smtp.port" -> smtpPort.toString, "resources.dir" -> "target/test-files").foreach { case (k, v) => System.setProperty(k, v) }
  // The schema must run before the demo data that fills it.
  RunScript.execute(dbUrl, "sa", "", "src/main/resources/schema.sql", null, false)
  RunScript.execute(dbUrl, "sa", "", "stubs/data.sql", null, false)

  val servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader)
  servletContext.addInitParameter("contextConfigLocation", "/WEB-INF/applicationContext.xml /WEB-INF/security.xml")
  private val event = new ServletContextEvent(servletContext)
  // The root context must exist before the store listener and the lookup that follow. The
  // dispatcher and filter are initialised after it, so they can find it.
  new ContextLoaderListener().contextInitialized(event)
  new StoreServletContextListener().contextInitialized(event)
  val ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext)
  private val dispatcher = new DispatcherServlet
  dispatcher.init(new MockServletConfig(servletContext, "store"))
  private val security = new DelegatingFilterProxy
  // DelegatingFilterProxy uses its filter name as the bean name, so this resolves the
  // springSecurityFilterChain bean from the root context.
  security.init(new MockFilterConfig(servletContext, "springSecurityFilterChain"))
  /**
   * Mock sessions do not notify listeners, so request calls sessionCreated itself for each new
   * session.
   */
  private val sessionListener = new StoreSessionListener

  def jdbc = ctx.getBean(classOf[org.springframework.jdbc.core.JdbcTemplate])
  def sql(query: String) = jdbc.queryForList(query)
  def exec(statement: String) = jdbc.execute(statement)

  /** One visitor's browser: keeps its session across requests. */
  class Browser {
    var session: MockHttpSession = null

    def request(method: String, path: String, params: (String, String)*)(setup: MockHttpServletRequest => Any = _ => ()) = {
      // A new session is made before the first request and after the app has invalidated the old
      // one.
      if (session == null || session.isInvalid) {
        session = new MockHttpSession(servletContext)
        sessionListener.sessionCreated(new HttpSessionEvent(session))
      }
      // For example, "/?c" gives ("/", "c"), and a path without "?" gives a null query.
      val (uri, query) = path.split("\\?", 2) match { case Array(u) => (u, null) case Array(u, q) => (u, q) }
      val req = new MockHttpServletRequest(servletContext, method, uri)
      // The servlet path is the whole URI, so the dispatcher maps on the full path.
      req.setServletPath(uri)
      req.setQueryString(query)
      // A bare key such as c or popup-window is added with an empty value; explicit params are
      // added after the query's.
      if (query != null) for (p <- query.split("&")) p.split("=", 2) match {
        case Array(k) => req.addParameter(k, "")
        case Array(k, v) => req.addParameter(k, java.net.URLDecoder.decode(v, "UTF-8"))
      }
      for ((k, v) <- params) req.addParameter(k, v)
      req.setSession(session)
      // setup runs last so that it can add headers or parameters on top of everything above.
      setup(req)
      val res = new MockHttpServletResponse
      // The end of the security chain hands the request to the dispatcher, just as the filter
      // mapping would.
      security.doFilter(req, res, new FilterChain {
        def doFilter(rq: ServletRequest, rs: ServletResponse) { dispatcher.service(rq, rs) }
      })
      // The session is read back because the app may have replaced it; getSession(true) gives a
      // fresh one if the old one was invalidated.
      session = req.getSession(true).asInstanceOf[MockHttpSession]
      res
    }
    def get(path: String, params: (String, String)*) = request("GET", path, params: _*)()
    def post(path: String, params: (String, String)*) = request("POST", path, params: _*)()
    /** The page a redirect leads to, followed as a browser would. */
    def follow(res: MockHttpServletResponse): MockHttpServletResponse =
      // Redirects are followed recursively until a response without one, with scheme and host
      // stripped so that absolute URLs become paths.
      if (res.getRedirectedUrl == null) res else follow(get(res.getRedirectedUrl.replaceFirst("^https?://[^/]+", "")))
    def page(path: String) = follow(get(path)).getContentAsString
    def login(email: String, password: String) = post("/j_spring_security_check", "j_username" -> email, "j_password" -> password)
  }
}
