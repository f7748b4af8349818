/*
 * Serves the store's admin pages under /admin: each GET handler puts a template path under
 * "content" and returns the shared "admin/Layout" view, and each POST handler saves a setting as
 * an AppVariable. A setting is saved by deleting any variable with that name and then creating a
 * new one. Logo and category-image uploads go through imageService.processImagePreset, which
 * yields a processed file on disk. That file is stored under an "images/" path and then deleted,
 * and the path is recorded as a variable. resetAllCaches reloads both static configs and empties
 * the four injected Ehcache caches.
 */
package com.elneren.rcc.store.web.controller

import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.stereotype.Controller
import org.springframework.util.StringUtils
import org.springframework.web.bind.annotation.{RequestMethod, RequestMapping, RequestParam}

import javax.servlet.http.{HttpServletResponse, HttpServletRequest}

import com.pj.model.WebModelQuery

import com.elneren.model.{AppVariableUpdate, AppVariableQuery, ImageQuery}
import com.elneren.service.ImageService
import com.elneren.bean.AppVariable
import com.elneren.Config
import com.elneren.StaticConfig

import org.springframework.web.multipart.MultipartFile
import java.io.FileInputStream
import net.sf.ehcache.Cache

@Controller
class AdminController {

  @Autowired private var imageService: ImageService = _
  @Autowired private var appVariableQuery: AppVariableQuery = _
  @Autowired private var appVariableUpdate: AppVariableUpdate = _
  @Autowired private var imageQuery: ImageQuery = _
  @Autowired private var staticConfig: StaticConfig = _
  /**
   * This is the store package's own StaticConfig, separate from the com.elneren one above, and
   * resetAllCaches reloads both.
   */
  @Autowired private var storeStaticConfig: com.elneren.rcc.store.StaticConfig = _
  @Autowired private var webModelQuery: WebModelQuery = _
  /**
   * All four caches share the type Cache, so each is picked by bean name; resetAllCaches empties
   * every one of them.
   */
  @Autowired @Qualifier("productCache") private var productCache: Cache = _
  @Autowired @Qualifier("webModelCache") private var webModelCache: Cache = _
  @Autowired @Qualifier("domainCache") private var domainCache: Cache = _
  @Autowired @Qualifier("scriptCache") private var scriptCache: Cache = _

  @RequestMapping(value=Array("/admin"), method=Array(RequestMethod.GET))
  def index(model: java.util.Map[AnyRef, AnyRef]) = {
    model.put("content", "admin/Index")
    "admin/Layout"
  }

  @RequestMapping(value=Array("/admin/upload-logo"), method=Array(RequestMethod.GET))
  def uploadLogoForm(model: java.util.Map[AnyRef, AnyRef]) = {
    // The presets fill the form's choice, and the chosen id comes back as the presetId parameter
    // of the POST.
    model.put("presets", imageQuery.findAllImagePresets)
    model.put("content", "admin/forms/LogoUpload")
    "admin/Layout"
  }

  @RequestMapping(value=Array("/admin/upload-logo"), method=Array(RequestMethod.POST))
  def uploadLogo(@RequestParam("logo") file: MultipartFile, @RequestParam("presetId") presetId: Int) = {
    // The extension comes from the client's filename and tells processImagePreset the input
    // format; a name with no dot gives no extension.
    val ext = StringUtils.getFilenameExtension(file.getOriginalFilename)
    val upload = file.getInputStream
    // The preset is applied to the upload stream and the result is written to a file, so the
    // upload can be closed and the file read back for storage.
    val imgFile = imageService.processImagePreset(upload, ext, presetId)
    upload.close
    val in = new FileInputStream(imgFile)
    // The stored path is "images/logo." followed by the cleaned original filename, so the client's
    // name stays part of the path.
    val imagePath = "images/logo." + Config.cleanFilename(file.getOriginalFilename)
    imageService.storeImage(imagePath, in)
    in.close
    // The processed file is only an intermediate copy, so it is removed once storeImage has read
    // it.
    imgFile.delete
    // The old variable is deleted before the new one is created; done the other way round,
    // deleteByName would also remove the value just written.
    appVariableUpdate.deleteByName(com.elneren.rcc.store.Config.logoPathName)
    val v = new AppVariable(name=com.elneren.rcc.store.Config.logoPathName, value=imagePath)
    appVariableUpdate.create(v)
    "redirect:/admin"
  }

  @RequestMapping(value=Array("/admin/update-name"), method=Array(RequestMethod.GET))
  def updateNameForm(model: java.util.Map[AnyRef, AnyRef]) = {
    model.put("content", "admin/forms/Name")
    "admin/Layout"
  }

  @RequestMapping(value=Array("/admin/update-name"), method=Array(RequestMethod.POST))
  def updateName(model: java.util.Map[AnyRef, AnyRef],
      @RequestParam("name") name: String,
      request: HttpServletRequest, response: HttpServletResponse) = {
    appVariableUpdate.deleteByName(com.elneren.rcc.store.Config.nameName)
    val v = new AppVariable(name=com.elneren.rcc.store.Config.nameName, value=name)
    appVariableUpdate.create(v)
    // The header carries the admin index URL under the context path, so a context of "/shop" gives
    // "/shop/admin", while the body still renders the message page.
    response.addHeader("X-MAx-Redirect", request.getContextPath + "/admin")
    // The message is stored as a key string, not as display text.
    model.put("message", "com.elneren.rcc.store.name.update.success")
    model.put("content", "admin/Message")
    "admin/Layout"
  }

  @RequestMapping(value=Array("/admin/update-front-page"), method=Array(RequestMethod.GET))
  def updateFrontPageForm(model: java.util.Map[AnyRef, AnyRef]) = {
    // The front page text is optional, and when no variable exists "frontPage" is left out of the
    // model so the form starts empty.
    appVariableQuery.findOptionByName(com.elneren.rcc.store.Config.frontPageName) match {
      case Some(x) => model.put("frontPage", x.getValue)
      case None => Unit
    }
    model.put("content", "admin/forms/FrontPage")
    "admin/Layout"
  }

  @RequestMapping(value=Array("/admin/update-front-page"), method=Array(RequestMethod.POST))
  def updateFrontPage(model: java.util.Map[AnyRef, AnyRef],
      @RequestParam("frontPage") frontPage: String,
      request: HttpServletRequest, response: HttpServletResponse) = {
    appVariableUpdate.deleteByName(com.elneren.rcc.store.Config.frontPageName)
    val v = new AppVariable(name=com.elneren.rcc.store.Config.frontPageName, value=frontPage)
    appVariableUpdate.create(v)
    response.addHeader("X-MAx-Redirect", request.getContextPath + "/admin")
    model.put("message", "com.elneren.rcc.store.front.page.update.success")
    model.put("content", "admin/Message")
    "admin/Layout"
  }

  @RequestMapping(value=Array("/admin/update-default-store"), method=Array(RequestMethod.GET))
  def updateDefaultStoreForm(model: java.util.Map[AnyRef, AnyRef]) = {
    model.put("stores", webModelQuery.findAllStores)
    model.put("content", "admin/forms/DefaultStore")
    "admin/Layout"
  }

  @RequestMapping(value=Array("/admin/update-default-store"), method=Array(RequestMethod.POST))
  def updateDefaultStore(model: java.util.Map[AnyRef, AnyRef],
      @RequestParam("id") id: Int,
      request: HttpServletRequest, response: HttpServletResponse) = {
    appVariableUpdate.deleteByName(com.elneren.rcc.store.Config.defaultStoreIdName)
    // Variable values are text, so the store id is saved in decimal form, for example 7 becomes
    // "7".
    val v = new AppVariable(name=com.elneren.rcc.store.Config.defaultStoreIdName, value=id.toString)
    appVariableUpdate.create(v)
    response.addHeader("X-MAx-Redirect", request.getContextPath + "/admin")
    model.put("message", "com.elneren.rcc.store.default.store.update.success")
    model.put("content", "admin/Message")
    "admin/Layout"
  }

  @RequestMapping(value=Array("/admin/upload-cat-image"), method=Array(RequestMethod.GET))
  def uploadCatImageForm(model: java.util.Map[AnyRef, AnyRef]) = {

    model.put("presets", imageQuery.findAllImagePresets)
    model.put("content", "admin/forms/CatImageUpload")
    "admin/Layout"
  }

  @RequestMapping(value=Array("/admin/upload-cat-image"), method=Array(RequestMethod.POST))
  def uploadCatImage(@RequestParam("file") file: MultipartFile, @RequestParam("id") id: Int, @RequestParam("presetId") presetId: Int) = {
    // The category is loaded first because its id forms the image path.
    val cat = webModelQuery.findBrowseCategoryById(id)
    val ext = StringUtils.getFilenameExtension(file.getOriginalFilename)
    val upload = file.getInputStream
    val imgFile = imageService.processImagePreset(upload, ext, presetId)
    upload.close
    // For category 12 this gives "images/cats/12." followed by the cleaned filename.
    val imagePath = String.format("images/cats/%s.%s", cat.id.toString,
        Config.cleanFilename(file.getOriginalFilename))
    val in = new FileInputStream(imgFile)
    imageService.storeImage(imagePath, in)
    in.close
    imgFile.delete
    // Each category gets its own variable, named catImagePathName plus "." plus the id, for
    // example "<catImagePathName>.12".
    val varName = com.elneren.rcc.store.Config.catImagePathName + "." + id
    appVariableUpdate.deleteByName(varName)
    val v = new AppVariable(name=varName, value=imagePath)
    appVariableUpdate.create(v)
    "redirect:/admin"
  }

  @RequestMapping(value=Array("/admin/reset-all-caches"), method=Array(RequestMethod.GET))
  def resetAllCaches() = {
    // Both configs are reloaded and all four caches are emptied, so later requests rebuild their
    // data before the redirect lands back on /admin.
    staticConfig.load
    storeStaticConfig.load
    productCache.removeAll
    webModelCache.removeAll
    domainCache.removeAll
    scriptCache.removeAll
    "redirect:/admin"
  }
}
