/*
 * Handles profile actions reached through GET links: making an address primary, deleting an
 * address, and viewing one order. Each handler loads the signed-in account, looks up the record by
 * its path id and acts only if the record belongs to that account's visitor. Otherwise, and after
 * any address action, it redirects to the profile page.
 */
package com.elneren.rcc.store.web.controller

import com.elneren.rcc.store.util.Utils
import com.pj.model.{OrderQuery, AddressQuery, AddressUpdate}
import java.util.Map
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.bind.annotation.{PathVariable, RequestMapping, RequestMethod}
import com.pj.service.VisitorService

@Controller
@Transactional
class UserController {
  @Autowired private var addressQuery: AddressQuery = _
  @Autowired private var addressUpdate: AddressUpdate = _
  @Autowired private var orderQuery: OrderQuery = _
  @Autowired private var visitorService: VisitorService = _

  @RequestMapping(value = Array("/profile/address/{id}/set-as-primary"), method = Array(RequestMethod.GET))
  def setAddressAsPrimary(@PathVariable("id") id: Int) = {
    val account = Utils.requiredAccount
    val a = addressQuery.findAddressById(id)
    // An unknown id or one belonging to another visitor does nothing and still redirects.
    if (a != null && a.visitorId == account.visitor.getId) {
      visitorService.setVisitorPrimaryAddress(account.visitor.getId, id, false)
      // The in-memory visitor is updated too, so the profile form built from account.visitor shows
      // the new primary address without reloading.
      account.visitor.setPrimaryAddress(a)
    }
    "redirect:/profile"
  }

  @RequestMapping(value = Array("/profile/address/{id}/delete"), method = Array(RequestMethod.GET))
  def deleteAddress(@PathVariable("id") id: Int) = {
    val account = Utils.requiredAccount
    val a = addressQuery.findAddressById(id)
    if (a != null && a.visitorId == account.visitor.getId) {
      // This is a soft delete: the address stays stored and is only marked inactive, which the
      // profile's address list filters out.
      a.isActive = false
      addressUpdate.updateAddress(a)
    }
    "redirect:/profile"
  }

  @RequestMapping(value = Array("/profile/orders/{id}"), method = Array(RequestMethod.GET))
  def order(model: Map[AnyRef, AnyRef], @PathVariable("id") id: Int) = {
    val account = Utils.requiredAccount
    val o = orderQuery.findById(id)
    // Ownership is decided by whether the order appears in the visitor's order list, which depends
    // on the order type's equality; unlike the profile's list, inactive orders are not excluded
    // here.
    if (o == null || !orderQuery.findOrdersByVisitor(account.visitor.getId).contains(o)) {
      "redirect:/profile"
    } else {
      model.put("o", o)
      model.put("content", "Order")
      "Layout"
    }
  }

}
