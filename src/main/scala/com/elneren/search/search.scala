/*
 * Runs product searches against a Solr core and turns each hit back into a Product by its id
 * field. Solr supplies only the ids; names, units and prices come through ProductQuery and its
 * cache. The Solr client is built on first use, after Spring has injected the URL.
 */
package com.elneren.search

import scala.collection.JavaConversions._
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.client.solrj.impl.HttpSolrClient
import org.springframework.beans.factory.annotation.{Autowired, Value}
import org.springframework.stereotype.Component
import com.pj.bean.Product
import com.pj.model.ProductQuery

trait SearchService[T] { def search(query: SolrQuery): Results[T] }

class Hit[T](val obj: T)
class Results[T](val results: Seq[Hit[T]], totalSize: Long) {
  def getTotalSize: java.lang.Long = totalSize
}

/** Products found by the Solr core at solr.url; each hit's id is read back through ProductQuery. */
@Component("product-remote")
class ProductSearchService extends SearchService[Product] {
  @Autowired private var productQuery: ProductQuery = _
  @Value("${solr.url}") private var url: String = _
  private lazy val solr = new HttpSolrClient.Builder(url).build()

  def search(query: SolrQuery) = {
    val docs = solr.query(query).getResults
    // The total is Solr's numFound for the whole query, which can exceed the hits on this page.
    new Results(docs.map(d => new Hit(productQuery.findProductById(d.getFieldValue("id").toString.toInt))), docs.getNumFound)
  }
}
