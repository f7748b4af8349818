/*
 * Spring MVC controller for the storefront pages. Page handlers fill the model map with data from
 * the injected query services, put the inner view's name under "content" and return "Layout", so
 * one layout template renders every page. Search builds a Solr query limited to active,
 * web-sellable products and works out paging figures for the view. The contact POSTs mail the
 * address held in an app variable, then redirect with a flash message. The cart endpoints write a
 * bare number to the response, using the cart id in the session from requiredSession, where 0
 * means no cart.
 */
package com.elneren.rcc.store.web.controller

import javax.servlet.http.{HttpServletResponse, HttpServletRequest}
import com.elneren.model.AppVariableQuery
import com.rcc.mail.Mailer
import com.pj.model.{WebModelQuery, ProductQuery, CartQuery}
import org.springframework.web.bind.annotation._
import org.springframework.beans.factory.annotation.{Qualifier, Autowired}
import com.elneren.rcc.store.web.util.Utils._
import java.util
import java.lang
import com.elneren.rcc.store._

import org.springframework.stereotype.Controller
import com.pj.bean.Product
import com.elneren.search.{Results, SearchService}
import org.apache.solr.client.solrj.SolrQuery
import scala.collection.JavaConversions._
import com.elneren.rcc.store.Config._
import com.elneren.rcc.store.StaticConfig._

@Controller
class MainController {
    @Autowired private var appVariableQuery: AppVariableQuery = _
    @Autowired private var cartQuery: CartQuery = _
    @Autowired private var productQuery: ProductQuery = _
    @Autowired private var webModelQuery: WebModelQuery = _
    @Autowired private var rccMailer: Mailer = _
    /**
     * The qualifier picks the "product-remote" SearchService bean, so another
     * SearchService[Product] bean is not injected here.
     */
    @Autowired @Qualifier("product-remote") private var searchService: SearchService[Product] = _

    @RequestMapping(value = Array("/"), method = Array(RequestMethod.GET))
    def index(model: java.util.Map[AnyRef, AnyRef]) = {
        model.put("content", "Index")
        // This catImagePaths is the imported one, not the map that cats builds for each request
        // from app variables.
        model.put("catImagePaths", catImagePaths)
        "Layout"
    }

    @RequestMapping(value = Array("/static/{content}"), method = Array(RequestMethod.GET))
    def staticPage(@PathVariable content: String, model: java.util.Map[AnyRef, AnyRef]) = {
        model.put("content", "static/" + content)
        "Layout"
    }

    @RequestMapping(value = Array("/login"), method = Array(RequestMethod.GET))
    def login(model: java.util.Map[AnyRef, AnyRef], request: HttpServletRequest) = {
        // the message AuthenticationFailureHandlerImpl leaves in the session, shown once
        model.put("loginMessage", request.getSession.getAttribute("login.message"))
        // If the attribute is absent, null is put under "loginMessage", so the view must allow for
        // it.
        request.getSession.removeAttribute("login.message")
        model.put("content", "Login")
        "Layout"
    }

    @RequestMapping(value = Array("/cats"), method = Array(RequestMethod.GET))
    def cats(model: java.util.Map[AnyRef, AnyRef]) = {
        val catImagePaths = new util.HashMap[String, String]
        // Appending the % wildcard makes every variable whose name starts with catImagePathName
        // match.
        val like = catImagePathName + "%"
        appVariableQuery.findByNameLike(like) foreach (v => {
            // the category id is the eighth dot-separated part of the variable name
            val id = v.name.split('.')(7)
            // If two variables share a category id, the one iterated last wins. A name with fewer
            // than eight dot-separated parts throws before the page renders.
            catImagePaths.put(id, v.value)
        })
        model.put("catImagePaths", catImagePaths)
        model.put("content", "Cats")
        "Layout"
    }

    @RequestMapping(value = Array("/all-products"), method = Array(RequestMethod.GET))
    def allProducts(model: java.util.Map[AnyRef, AnyRef]) = {
        val products: java.util.List[Product] = webModelQuery.findAllWebSellableProducts
        // "sidebar" is put only when the variable exists; otherwise the view gets no such key at
        // all.
        appVariableQuery.findOptionByName(allProductsSidebarName) match {
            case Some(appVariable) => model.put("sidebar", appVariable.value)
            case None => {
            }
        }

        model.put("products", products)
        model.put("content", "ProductList")
        "Layout"
    }

    @RequestMapping(value = Array("/cats/{id}"), method = Array(RequestMethod.GET))
    def cat(model: java.util.Map[AnyRef, AnyRef], @PathVariable("id") id: Int) = {
        val cat = webModelQuery.findBrowseCategoryById(id)
        val offset = 0
        // The category page always shows at most the first 64 products, since offset and limit are
        // fixed here rather than taken from the request.
        val limit = 64
        val products = webModelQuery.findWebSellableProductsByBrowseCategory(id, offset, limit)
        model.put("cat", cat)
        model.put("products", products)
        model.put("content", "Cat")
        "Layout"
    }

    @RequestMapping(value = Array("/products/{id}"), method = Array(RequestMethod.GET))
    def product(model: java.util.Map[AnyRef, AnyRef], @PathVariable("id") id: Int) = {
        val product = productQuery.findProductById(id)
        model.put("product", product)
        model.put("content", "Product")
        "Layout"
    }

    @RequestMapping(value = Array("/search"), method = Array(RequestMethod.GET))
    def search(model: java.util.Map[AnyRef, AnyRef], @RequestParam(value = "q") q: String, @RequestParam(value = "o", defaultValue = "0") offset: Int, @RequestParam(value = "l", defaultValue = "10") limit: Int) = {
        // Clamping turns a negative offset into 0 and a limit of 0 or less into 1. The latter also
        // keeps the division and modulo in pageCount from dividing by zero.
        val start = math.max(offset, 0)
        val rows = math.max(limit, 1)
        val query = new SolrQuery(q)
        query.setStart(start)
        query.setRows(rows)
        // The two filter queries narrow the hits without changing the relevance scoring of q.
        query.addFilterQuery("isSellByWeb:true")
        query.addFilterQuery("isActive:true")
        val results: Results[Product] = searchService.search(query)

        val products: Seq[Product] = results.results map (_.obj)
        // The view shows 1-based positions: with start 20 and 10 hits, this is 21 and displayEnd
        // is 30. With no hits it is 0 and displayEnd equals start.
        val displayOffset = if (results.results.size == 0) 0 else start + 1

        val displayEnd = start + results.results.size
        // Ceiling division: a total of 25 with rows 10 gives 2 + 1 = 3 pages, and a total of 20
        // gives exactly 2.
        val pageCount = (results.getTotalSize / rows) + (if (results.getTotalSize % rows == 0) 0 else 1)

        // The values are boxed explicitly because the model is a Java map of AnyRef.
        model.put("displayOffset", displayOffset.asInstanceOf[lang.Integer])
        model.put("displayEnd", displayEnd.asInstanceOf[lang.Integer])
        model.put("pageCount", pageCount.asInstanceOf[lang.Long])
        model.put("offset", start.asInstanceOf[lang.Integer])
        model.put("limit", rows.asInstanceOf[lang.Integer])
        model.put("count", results.getTotalSize)
        model.put("q", q)
        model.put("results", results)
        model.put("products", products)
        model.put("content", "SearchResults")
        "Layout"
    }

    @RequestMapping(value = Array("/contact"), method = Array(RequestMethod.GET))
    def contact(model: java.util.Map[AnyRef, AnyRef]) = {
        model.put("content", "Contact")
        "Layout"
    }

    @RequestMapping(value = Array("/contact/email"), method = Array(RequestMethod.POST))
    def contactEmail(model: java.util.Map[AnyRef, AnyRef], @RequestParam(value = "t", defaultValue = "") types: Array[String], @RequestParam(value = "q", defaultValue = "") question: String, @RequestParam(value = "e", defaultValue = "") email: String, request: HttpServletRequest) = {
        val session = requiredSession(request)
        appVariableQuery.findOptionByName(contactEmailName) match {
            case Some(appVariable) => {
                val toMail = appVariable.value
                var body = question
                // Each type is prepended, so the last type comes first: types [a, b] give "Type:
                // b\n\nType: a\n\n" followed by the question.
                types foreach (t => body = "Type: " + t + "\n\n" + body)
                // The visitor's submitted address is the first argument and the configured address
                // the second.
                rccMailer.send(email, toMail, null, null, "Website Contact Request", body)
                session.flash.addMessage("contact.email.success")
                "redirect:/contact"

            }
            // With no configured address, error throws, so nothing is mailed and no redirect or
            // flash message happens.
            case None => error("Contact email not set")
        }
    }

    @RequestMapping(value = Array("/contact/phone"), method = Array(RequestMethod.POST))
    def contactPhone(model: java.util.Map[AnyRef, AnyRef], @RequestParam(value = "p") phone: String, request: HttpServletRequest) = {
        val session = requiredSession(request)
        appVariableQuery.findOptionByName(contactEmailName) match {
            case Some(appVariable) => {
                val toMail = appVariable.value
                val body = "Please call " + phone + " regarding the Acme Supply online store"
                // The configured address fills both address arguments, because this form collects
                // only a phone number.
                rccMailer.send(toMail, toMail, null, null, "Website Phone Request", body)
                session.flash.addMessage("contact.phone.success")
                "redirect:/contact"
            }
            case None => error("Contact email not set")
        }
    }

    @RequestBody
    @RequestMapping(value = Array("/cart/item-count"), method = Array(RequestMethod.GET))
    def cartItemCount(request: HttpServletRequest, response: HttpServletResponse) {
        val session = requiredSession(request)
        val cartId = session.cartId
        // A cart id of 0 counts as no cart and skips the lookup. Otherwise this counts cart lines,
        // not units.
        val count = if (cartId == 0) 0
        else cartQuery.findCartById(cartId).items.size

        val os = response.getOutputStream
        os.print(count)
        // Writing the digits straight to the stream and closing it is the whole response; no view
        // is rendered.
        os.close()
    }

    @RequestBody
    @RequestMapping(value = Array("/cart/unit-count"), method = Array(RequestMethod.GET))
    def cartUnitCount(request: HttpServletRequest, response: HttpServletResponse) {
        val session = requiredSession(request)
        var count = 0
        val cartId = session.cartId
        // Unlike cartItemCount, this sums the quantities: lines with quantities 2 and 3 give 5.
        if (cartId != 0) cartQuery.findCartById(cartId).items foreach (count += _.quantity)
        val os = response.getOutputStream
        os.print(count)
        os.close()
    }
}
