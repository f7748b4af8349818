/*
 * Lets the signed-in user add a new address to their profile. A GET request stores an empty
 * Address under "a", which @SessionAttributes keeps in the session between the GET and the POST,
 * and renders "Layout" with content "AddressEdit". On POST, the registered property editors turn
 * submitted country and region ids into beans, and AddressValidator runs through @Valid. The
 * handler then either redisplays the form or converts it, ties it to the current visitor, saves it
 * and redirects to the profile. The country list is added to the model before every handler runs.
 */
package com.elneren.rcc.store.web.controller

import com.elneren.rcc.store.util.Utils
import com.elneren.rcc.store.web.form.Address
import com.elneren.rcc.store.web.propertyeditor.{RegionIdPropertyEditor, CountryIdPropertyEditor}
import com.elneren.rcc.store.web.validation.AddressValidator
import com.pj.bean.{Country, Region}
import com.pj.model.{AddressQuery, AddressUpdate}
import java.util.Map
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import org.springframework.validation.Errors
import org.springframework.web.bind.WebDataBinder
import org.springframework.web.bind.annotation.{InitBinder, ModelAttribute, RequestMapping, RequestMethod, SessionAttributes}
import javax.validation.Valid

@Controller
@Transactional
@SessionAttributes(Array(AddressEditController.FORM_OBJECT_NAME))
@RequestMapping(value = Array("/profile/address/edit"))
class AddressEditController {
  @Autowired private var addressQuery: AddressQuery = _
  @Autowired private var addressUpdate: AddressUpdate = _
  @Autowired private var countryIdPropertyEditor: CountryIdPropertyEditor = _
  @Autowired private var regionIdPropertyEditor: RegionIdPropertyEditor = _
  @Autowired private var validator: AddressValidator = _

  /**
   * Runs before each handler in this controller, so the country list is present both on first
   * display and when the form is redisplayed after validation errors.
   */
  @ModelAttribute def referenceData(model: Map[AnyRef, AnyRef]) {
    model.put("countries", addressQuery.findAllCountries)
  }

  @InitBinder(Array(AddressEditController.FORM_OBJECT_NAME)) def initBinder(binder: WebDataBinder) {
    binder.registerCustomEditor(classOf[Country], countryIdPropertyEditor)
    binder.registerCustomEditor(classOf[Region], regionIdPropertyEditor)
    binder.setValidator(validator)
  }

  @RequestMapping(method = Array(RequestMethod.GET)) def form(model: Map[AnyRef, AnyRef]) = {
    val a = new Address
    model.put(AddressEditController.FORM_OBJECT_NAME, a)
    model.put("content", "AddressEdit")
    "Layout"
  }

  @RequestMapping(method = Array(RequestMethod.POST)) def submit(
      model: Map[AnyRef, AnyRef],
      @ModelAttribute(AddressEditController.FORM_OBJECT_NAME) @Valid a: Address,
      errors: Errors) = {
    // The bound object is put back unchanged so the entered values and their error messages show
    // again, and nothing is saved.
    if (errors.hasErrors) {
      model.put(AddressEditController.FORM_OBJECT_NAME, a)
      model.put("content", "AddressEdit")
      "Layout"
    } else {
      val account = Utils.requiredAccount
      val address = a.toAddress
      // The new address is owned by the visitor of the signed-in account; the flags below mark it
      // active and discrete.
      address.visitorId = account.visitor.getId
      address.isActive = true
      address.isDiscrete = true
      // discrete-address countries use a region entity, the others a free region name
      if (address.country.isAddressDiscrete) {
        // Clearing whichever field the country does not use means the stored address holds at most
        // one of region and regionName.
        address.regionName = null
      } else {
        address.region = null
      }
      // Redirecting after the create keeps a browser refresh from repeating the POST.
      addressUpdate.createAddress(address)
      "redirect:/profile"
    }
  }

}

object AddressEditController {
  final val FORM_OBJECT_NAME = "a"
}
