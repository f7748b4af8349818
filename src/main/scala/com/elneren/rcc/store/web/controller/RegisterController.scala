/*
 * Registers a new visitor together with a login account. Before every handler the country list and
 * the content name "Register" go into the model, so the handlers only add the form object "r",
 * which is kept in the session. GET prepares an empty Register with an empty primary address. POST
 * validates it with RegisterValidator, and on success creates the visitor and then an enabled
 * account linked to it before redirecting to the site root.
 */
package com.elneren.rcc.store.web.controller

import com.elneren.model.AccountUpdate
import com.elneren.rcc.store.web.form.{Register, Address}
import com.elneren.rcc.store.web.validation.RegisterValidator
import com.elneren.security.{Utils => SecurityUtils}
import com.pj.bean.Visitor
import com.pj.model.{AddressQuery, VisitorUpdate}
import java.util.Map
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import org.springframework.validation.Errors
import org.springframework.web.bind.WebDataBinder
import org.springframework.web.bind.annotation.{InitBinder, ModelAttribute, RequestMapping, RequestMethod, SessionAttributes}
import javax.validation.Valid
import com.elneren.bean.Account

@Controller
@Transactional
@SessionAttributes(Array(RegisterController.FORM_OBJECT_NAME))
@RequestMapping(Array("/register"))
class RegisterController {
  @Autowired private var accountUpdate: AccountUpdate = _
  @Autowired private var addressQuery: AddressQuery = _
  @Autowired private var visitorUpdate: VisitorUpdate = _
  @Autowired private var validator: RegisterValidator = _

  @ModelAttribute def referenceData(model: Map[AnyRef, AnyRef]) {
    model.put("countries", addressQuery.findAllCountries)
    // Setting the content name here means the initial GET and the redisplay after errors both
    // render Register inside Layout.
    model.put("content", "Register")
  }

  @InitBinder(Array(RegisterController.FORM_OBJECT_NAME)) def initBinder(binder: WebDataBinder) {
    binder.setValidator(validator)
  }

  @RequestMapping(method = Array(RequestMethod.GET)) def form(model: Map[AnyRef, AnyRef]) = {
    val r = new Register
    // An empty Address gives the form's nested primary-address fields an object to bind to.
    r.primaryAddress = new Address
    model.put(RegisterController.FORM_OBJECT_NAME, r)
    "Layout"
  }

  @RequestMapping(method = Array(RequestMethod.POST)) def submit(
      model: Map[AnyRef, AnyRef],
      @ModelAttribute(RegisterController.FORM_OBJECT_NAME) @Valid r: Register,
      errors: Errors) = {
    if (errors.hasErrors) {
      model.put(RegisterController.FORM_OBJECT_NAME, r)
      "Layout"
    } else {
      val v = new Visitor
      v.setActive(true)
      v.setEmail(r.email)
      v.setFirstName(r.firstName)
      v.setLastName(r.lastName)
      v.setPhone(r.phone)
      v.setWantsNewsEmails(r.emailUpdates)
      // The visitor is created first and its returned id set on the bean, so the account created
      // below refers to a visitor that already has an id.
      val vid = visitorUpdate.createVisitor(v)
      v.setId(vid)
      val a = new Account
      a.visitor = v
      // The salt and encryption follow the same 8-character scheme as ProfileController's password
      // change, so passwords set here and changed there are handled alike.
      a.salt = SecurityUtils.randomAlphanumeric(8)
      a.encPassword = SecurityUtils.encryptPassword(r.password, a.salt)
      a.isAuthenticated = true
      a.isEnabled = true
      accountUpdate.create(a)
      "redirect:/"
    }
  }

}

object RegisterController {
  final val FORM_OBJECT_NAME = "r"
}
