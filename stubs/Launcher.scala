// The stand-ins the demo runs with, in one process: the store database (H2 over TCP, loaded with schema.sql and
// stubs/data.sql), Solr with the products core (SolrStub), the PayPal stand-in (PaypalStub) and GreenMail for SMTP
// (with POP3 on port 3110 to read what it received). Each listens where store.properties (or a system property) says.
package stubs

import java.net.URI
import java.util.Properties
import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import org.h2.tools.{RunScript, Server}

object Launcher {
  def main(args: Array[String]) {
    val props = new Properties
    props.load(getClass.getResourceAsStream("/store.properties"))
    def setting(name: String) = System.getProperty(name, props.getProperty(name))
    def port(url: String) = new URI(url.stripPrefix("jdbc:h2:")).getPort

    val db = setting("db.url") + ";DB_CLOSE_DELAY=-1"
    Server.createTcpServer("-tcpPort", port(db).toString, "-ifNotExists").start()
    for (script <- Seq("src/main/resources/schema.sql", "stubs/data.sql"))
      RunScript.execute(db, setting("db.user"), setting("db.password"), script, null, false)
    new GreenMail(Array(new ServerSetup(setting("smtp.port").toInt, "localhost", "smtp"),
      new ServerSetup(3110, "localhost", "pop3"))).start()
    SolrStub.start(port(setting("solr.url")), db, setting("db.user"), setting("db.password"))
    new PaypalStub(port(setting("paypal.endpoint"))).start()
    println("Stand-ins ready")
  }
}
