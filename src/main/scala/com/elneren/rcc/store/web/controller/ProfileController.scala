/*
 * Shows and updates the signed-in visitor's profile. Before each handler, the visitor's active
 * addresses and active orders are put into the model. GET builds a Profile from the visitor's
 * current details and keeps it in the session under "p". POST validates it with ProfileValidator,
 * then either redisplays the form or copies the fields onto the visitor, re-encrypts the password
 * when requested, and finally replaces the current authentication using the account reloaded from
 * storage.
 */
package com.elneren.rcc.store.web.controller

import com.elneren.model.{AccountQuery, AccountUpdate}
import com.elneren.rcc.store.util.Utils
import com.elneren.rcc.store.web.form.{Address, Profile}
import com.elneren.rcc.store.web.validation.ProfileValidator
import com.elneren.security.{Utils => SecurityUtils}
import com.pj.model.{OrderQuery, VisitorUpdate, AddressQuery}
import java.util.Map
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import org.springframework.validation.Errors
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.web.bind.WebDataBinder
import org.springframework.web.bind.annotation.{InitBinder, ModelAttribute, RequestMapping, RequestMethod, SessionAttributes}
import javax.validation.Valid
import scala.collection.JavaConversions._

@Controller
@Transactional
@SessionAttributes(Array(ProfileController.FORM_OBJECT_NAME))
@RequestMapping(value = Array("/profile"))
class ProfileController {
  @Autowired private var accountQuery: AccountQuery = _
  @Autowired private var accountUpdate: AccountUpdate = _
  @Autowired private var addressQuery: AddressQuery = _
  @Autowired private var orderQuery: OrderQuery = _
  @Autowired private var visitorUpdate: VisitorUpdate = _
  @Autowired private var validator: ProfileValidator = _

  @ModelAttribute def referenceData(model: Map[AnyRef, AnyRef]) {
    val account = Utils.requiredAccount
    // filter works on the Java list through the JavaConversions implicits;
    // UserController.deleteAddress only sets isActive to false, so this filter is what hides
    // deleted addresses.
    val addresses = addressQuery.findAddressesByVisitor(account.visitor.getId).filter{_.isActive}
    model.put("addresses", addresses)
    model.put("orders", orderQuery.findOrdersByVisitor(account.visitor.getId).filter{_.isActive})
  }

  @InitBinder(Array(ProfileController.FORM_OBJECT_NAME)) def initBinder(binder: WebDataBinder) = {
    binder.setValidator(validator)
  }

  @RequestMapping(method = Array(RequestMethod.GET)) def form(model: Map[AnyRef, AnyRef]) = {
    val account = Utils.requiredAccount
    val v = account.visitor
    // A visitor may have no primary address; pa is then null and is replaced below by an empty
    // Address, so the form's nested address fields have an object to bind to.
    val pa = if (v.getPrimaryAddress == null) null else new Address(v.getPrimaryAddress)
    val profile = new Profile(
        v.getEmail,
        null,
        null,
        v.getFirstName,
        v.getLastName,
        v.getPhone,
        pa,
        v.getWantsNewsEmails,
        false)
    if (profile.primaryAddress == null) {
      profile.primaryAddress = new Address
    }
    model.put(ProfileController.FORM_OBJECT_NAME, profile)
    model.put("content", "Profile")
    "Layout"
  }

  @RequestMapping(method = Array(RequestMethod.POST)) def submit(model: Map[AnyRef, AnyRef], @ModelAttribute(ProfileController.FORM_OBJECT_NAME) @Valid p: Profile, errors: Errors) = {
    // On errors the submitted profile is redisplayed as entered and neither the visitor nor the
    // account is changed.
    if (errors.hasErrors) {
      model.put(ProfileController.FORM_OBJECT_NAME, p)
      model.put("content", "Profile")
      "Layout"
    } else {
      val account = Utils.requiredAccount
      val v = account.visitor
      v.setEmail(p.email)
      v.setFirstName(p.firstName)
      v.setLastName(p.lastName)
      v.setPhone(p.phone)
      v.setWantsNewsEmails(p.emailUpdates)
      // The visitor is saved before the password step, so profile changes are written whether or
      // not a new password was given.
      visitorUpdate.updateVisitor(v)
      if (p.updatePassword) {
        // Each change gets a fresh 8-character random salt that the new password is encrypted
        // with, so salt and encPassword must be saved together.
        account.salt = SecurityUtils.randomAlphanumeric(8)
        account.encPassword = SecurityUtils.encryptPassword(p.password, account.salt)
        accountUpdate.updatePassword(account)
      }

      // Reloading the account lets the principal in the security context carry the updated visitor
      // and password data; the existing credentials are kept and authorities come from the
      // reloaded account.
      val newAccount = accountQuery.findById(account.id)
      val auth = new UsernamePasswordAuthenticationToken(newAccount, SecurityUtils.currentAuthentication.get.getCredentials, newAccount.getAuthorities)
      SecurityUtils.updateCurrentAuthentication(auth)
      "redirect:/profile"
    }
  }

}

object ProfileController {
  final val FORM_OBJECT_NAME = "p"
}
