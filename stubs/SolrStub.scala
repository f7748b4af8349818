// Stand-in launcher for Solr (the real solr-core 8.11.2) with the store's `products` core (stubs/solr), for the
// demo and the tests: embedded() runs the core in process; start() also serves it over HTTP on 127.0.0.1 at
// /solr/products/... (what the webapp's HttpSolrClient asks at solr.url) and indexes the products of the database.
package stubs

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths, StandardCopyOption}
import java.sql.DriverManager
import java.util.concurrent.Executors
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer
import org.apache.solr.common.SolrInputDocument
import org.apache.solr.common.util.NamedList
import org.apache.solr.core.SolrCore
import org.apache.solr.request.{LocalSolrQueryRequest, SolrRequestInfo}
import org.apache.solr.response.{QueryResponseWriterUtil, SolrQueryResponse}
import org.apache.solr.servlet.{ResponseUtils, SolrRequestParsers}
import org.slf4j.LoggerFactory
import scala.collection.JavaConverters._

object SolrStub {
  val Core = "products"
  private val log = LoggerFactory.getLogger("stubs.SolrStub")

  /** The products core in process, from a temp copy of stubs/solr. */
  def embedded(): EmbeddedSolrServer = {
    val src = Paths.get("stubs/solr").toAbsolutePath
    require(Files.isDirectory(src), s"no Solr home at $src")
    val home = Files.createTempDirectory("solr-stub")
    for (p <- Files.walk(src).iterator.asScala) Files.copy(p, home.resolve(src.relativize(p).toString), StandardCopyOption.REPLACE_EXISTING)
    sys.addShutdownHook(Files.walk(home).iterator.asScala.toList.reverse.foreach(p => Files.deleteIfExists(p)))
    new EmbeddedSolrServer(home, Core)
  }

  /** Replaces the index with every product of the store database; returns how many were indexed. */
  def index(solr: SolrClient, jdbcUrl: String, user: String, password: String): Int = {
    val c = DriverManager.getConnection(jdbcUrl, user, password)
    try {
      val rs = c.createStatement.executeQuery("SELECT id, name, description, is_active, is_sell_by_web FROM product")
      val docs = new java.util.ArrayList[SolrInputDocument]
      while (rs.next()) {
        val d = new SolrInputDocument
        d.addField("id", rs.getInt("id").toString)
        d.addField("name", rs.getString("name"))
        Option(rs.getString("description")).foreach(d.addField("description", _))
        d.addField("isActive", rs.getBoolean("is_active"))
        d.addField("isSellByWeb", rs.getBoolean("is_sell_by_web"))
        docs.add(d)
      }
      solr.deleteByQuery(Core, "*:*")
      if (!docs.isEmpty) solr.add(Core, docs)
      solr.commit(Core)
      docs.size
    } finally c.close()
  }

  /** Serves the core on 127.0.0.1:port under /solr/products/ (GET, or POST of a form) and indexes the database. */
  def start(port: Int, jdbcUrl: String, user: String, password: String) {
    val solr = embedded()
    val core = solr.getCoreContainer.getCore(Core)
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext(s"/solr/$Core/", new HttpHandler { def handle(ex: HttpExchange): Unit = serve(core, ex) })
    server.setExecutor(Executors.newCachedThreadPool())
    server.start()
    val n = index(solr, jdbcUrl, user, password)
    val url = s"http://localhost:${server.getAddress.getPort}/solr/$Core"
    log.info(s"Solr stand-in at $url with $n products")
  }

  private def serve(core: SolrCore, ex: HttpExchange): Unit = try {
    val handler = core.getRequestHandler(ex.getRequestURI.getPath.stripPrefix(s"/solr/$Core"))
    if (handler == null) ex.sendResponseHeaders(404, -1)
    else {
      val form = Option(ex.getRequestHeaders.getFirst("Content-Type")).exists(_.startsWith("application/x-www-form-urlencoded"))
      val body = if (form) new String(ex.getRequestBody.readAllBytes(), UTF_8) else ""
      val params = SolrRequestParsers.parseQueryString(Option(ex.getRequestURI.getRawQuery).getOrElse("") + "&" + body)
      val req = new LocalSolrQueryRequest(core, params)
      val rsp = new SolrQueryResponse
      SolrRequestInfo.setRequestInfo(new SolrRequestInfo(req, rsp))
      try {
        core.execute(handler, req, rsp)
        var status = 200
        Option(rsp.getException).foreach { e =>
          val info = new NamedList[Object]
          status = ResponseUtils.getErrorInfo(e, info, log)
          rsp.add("error", info)
        }
        val writer = core.getQueryResponseWriter(req)
        val contentType = writer.getContentType(req, rsp)
        ex.getResponseHeaders.set("Content-Type", contentType)
        ex.sendResponseHeaders(status, 0)
        QueryResponseWriterUtil.writeQueryResponse(ex.getResponseBody, writer, req, rsp, contentType)
      } finally { SolrRequestInfo.clearRequestInfo(); req.close() }
    }
  } catch { case e: Throwable => log.warn("Solr stand-in request failed", e) } finally ex.close()
}
