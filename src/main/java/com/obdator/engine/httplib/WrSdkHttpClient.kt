package com.obdator.engine.httplib

import com.obdator.engine.httplib.certs.WrSdkCertificateBase
import com.obdator.engine.httplib.certs.WrSdkCertificateFactory

import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.lang.reflect.Type
import java.net.URI
import java.net.URISyntaxException
import java.net.URLConnection
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import okhttp3.Call
import okhttp3.CertificatePinner
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.http.HttpMethod

import okio.Okio

import org.threeten.bp.LocalDate
import org.threeten.bp.OffsetDateTime

class WrSdkHttpClient {

  var config: WrSdkHttpClientConfig = WrSdkHttpClientConfig()
    private set
  private var client: OkHttpClient
  private var basePath: String = ""
  private var interceptors: WrSdkHttpClientInterceptorList? = null
  private var json: WrSdkHttpClientJSON = WrSdkHttpClientJSON()
  private var tempFolderPath: String? = null
  private val mAuthentications: MutableMap<String, WrSdkHttpClientAuthentication> = HashMap()
  private val defaultHeaderMap: HashMap<String, String> = HashMap()
  private var certificatePins:HashMap<String,WrSdkCertificateBase> = HashMap()

  init {
    // The init block runs before any constructor body. The no-arg constructor keeps this pinless
    // client, so its calls are always refused.
    client = OkHttpClient()

  }

  constructor()

  constructor(domainURL:String){
      basePath = domainURL
      val builder = OkHttpClient.Builder()

        val hostname = generateHostname(domainURL)

        // The pinning interceptor is added only when the factory returned pins. Otherwise the map
        // stays empty and every later call is refused.
        if(pinCertificatesByHostname(hostname, builder))
            builder.addInterceptor(
                WrSdkHttpClientPinningInterceptor(hostname)
            )

        // rebuildCertificatePinList already built a client from this builder. Building again here
        // makes the client include the pinning interceptor added just above.
        this.client = builder.build()

  }

  /**
   * Delegating first means pins are already on the client. newBuilder keeps the pinner and
   * interceptors, and only the configuration is layered on top.
   */
  constructor(domainURL: String, clientConfig: WrSdkHttpClientConfig):this(domainURL) {

        this.config = clientConfig

        val builder = this.client.newBuilder()

        setWrHttpClientConfiguration(clientConfig, builder)

        this.client = builder.build()
  }

  /**
   * Create a call for the given request with the http client.
   * Only hosts with pinned certificates are accepted.
   *
   * @param request The request to perform
   * @return The call for the request
   * @throws WrSdkHttpClientException If the host has no pinned certificates
   */
  @Throws(WrSdkHttpClientException::class)
  fun newCall(request: Request): Call {
      // Interceptors added through networkInterceptors() since the last call serve this call only.
      val call = (interceptors?.client ?: client).newCall(request)
      interceptors = null

      if(!verifyCanExecuteCall(call)){
        // Error code 7 is shared by every refused-host path in this class.
        throw WrSdkHttpClientException(WrSdkHttpClientException.EXCEPTION_CODE_NO_MATCHING_PINNED_CERTIFICATE, WrSdkHttpClientException.EXCEPTION_MESSAGE_NO_MATCHING_PINNED_CERTIFICATE)
      }

      return call
  }

  fun networkInterceptors(): WrSdkHttpClientInterceptorList {
    // The list is created lazily from the client current at that moment.
    if (interceptors == null) interceptors = WrSdkHttpClientInterceptorList(client)
    return interceptors as WrSdkHttpClientInterceptorList
  }

  /**
   * Format the given parameter object into string.
   *
   * @param param Parameter
   * @return String representation of the parameter
   */
  fun parameterToString(param: Any?): String {
    if (param == null) {
      return ""
    } else if (param is Date || param is OffsetDateTime || param is LocalDate) {
      //Serialize to json string and remove the " enclosing characters
      val jsonStr = json.serialize(param)
      // Serialized dates are JSON strings, so dropping the first and last characters removes the
      // quotes. The JSON "\"x\"" becomes x.
      return jsonStr.substring(1, jsonStr.length - 1)
    } else if (param is Collection<*>) {
      val b = StringBuilder()
      for (o in param) {
        if (b.isNotEmpty()) {
          b.append(",")
        }
        // Elements are joined by toString without escaping, so [1, 2] gives "1,2" and an empty
        // collection gives "".
        b.append(o)
      }
      return b.toString()
    } else {
      return param.toString()
    }
  }



  /**
   * Select the Accept header's value from the given accepts array:
   * if JSON exists in the given array, use it;
   * otherwise use all of them (joining into a string)
   *
   * @param accepts The accepts array to select from
   * @return The Accept header to use. If the given array is empty,
   * null will be returned (not to set the Accept header explicitly).
   */
  fun selectHeaderAccept(accepts: Array<String?>): String? {
    if (accepts.isEmpty()) {
      return null
    }
    for (accept in accepts) {
      if (isJsonMime(accept)) {
        return accept
      }
    }

    // With no JSON entry, all values are joined, so ["text/plain","application/xml"] gives
    // "text/plain,application/xml".
    return WrSdkHttpClientStringUtil.join(accepts, ",")
  }

  /**
   * Select the Content-Type header's value from the given array:
   * if JSON exists in the given array, use it;
   * otherwise use the first one of the array.
   *
   * @param contentTypes The Content-Type array to select from
   * @return The Content-Type header to use. If the given array is empty,
   * JSON will be used.
   */
  fun selectHeaderContentType(contentTypes: Array<String>): String {
    // A leading wildcard means any type is accepted, so JSON is chosen.
    if (contentTypes.isEmpty() || contentTypes[0] == "*/*") {
      return CONTENT_TYPE_JSON
    }
    for (contentType in contentTypes) {
      if (isJsonMime(contentType)) {
        return contentType
      }
    }
    return contentTypes[0]
  }

  /**
   * Execute a request with the given http client
   *
   * Must not be called from the main thread. Otherwise, a
   * android.os.NetworkOnMainThreadException will be thrown on
   * platforms having this restriction, like Android.
   *
   * @param call The request to perform
   * @return The response data
   * @throws WrSdkHttpClientException If response fails
   */
  @Throws(WrSdkHttpClientException::class)
  fun <T> execute(call: Call): WrSdkHttpClientResponse<T> {
    return execute(call, null)
  }

  /**
   * Execute a request with the given http client
   *
   * Must not be called from the main thread. Otherwise, a
   * android.os.NetworkOnMainThreadException will be thrown on
   * platforms having this restriction, like Android.
   *
   * @param call The request to perform
   * @param returnType Return type
   * @return The response data
   */
  @Throws(WrSdkHttpClientException::class)
  fun <T> execute(call: Call, returnType: Type?): WrSdkHttpClientResponse<T> {

    if(!verifyCanExecuteCall(call)) {
        throw WrSdkHttpClientException(
            WrSdkHttpClientException.EXCEPTION_CODE_NO_MATCHING_PINNED_CERTIFICATE,
            WrSdkHttpClientException.EXCEPTION_MESSAGE_NO_MATCHING_PINNED_CERTIFICATE
        )
    }
    try {

      // Only IOException is wrapped here. Exceptions raised by handleResponse propagate as they
      // are.
      val response = call.execute()
      val data = handleResponse<T>(response, returnType)
      return WrSdkHttpClientResponse<T>(
        response.code(),
        response.headers().toMultimap(),
        data
      )
    } catch (e: IOException) {
      throw WrSdkHttpClientException(e)
    }
  }

  /**
   * Execute a request asynchronously
   *
   * @param call The request to perform
   * @param callback The callback to process the responses
   */
  @Throws(WrSdkHttpClientException::class)
  fun <T : Any?> executeAsync(call: Call, callback: WrSdkHttpClientCallback<T>) {
    executeAsync(call, null, callback)
  }

  /**
   * Format the given parameter object into string/json pair.
   *
   * @param name String The name of the parameter
   * @param value The parameter to transform
   * @return String/json pair representation of the parameter
   */
  fun parameterToWrSdkHttpClientPair(name: String?, value: Any?): List<WrSdkHttpClientPair> {
    return parameterToPair(name, value)
  }

  /**
   * Format the given collection parameter objects into string/json pairs.
   * The correct collection format must be used to create the pairs.
   *
   * @param collectionFormat The collection format, [multi, ssv, tsv, pipes]
   * @param name String The name of the parameter
   * @param value The parameter to transform
   * @return String/json pair representation of the parameter
   */
  fun parameterToWrSdkHttpClientPairs(
      collectionFormat: String,
      name: String?,
      value: Collection<*>?
  ): List<WrSdkHttpClientPair> {
      return parameterToPairs(collectionFormat,name,value)
  }

  /**
   * Build an HTTP call from the given request parameters.
   */
  @Throws(WrSdkHttpClientException::class)
  fun buildCall(
    path: String,
    method: String,
    queryParams: MutableList<WrSdkHttpClientPair>,
    collectionQueryParams: MutableList<WrSdkHttpClientPair>,
    body: Any?,
    headerParams: MutableMap<String, String>,
    formParams: Map<String, Any?>,
    authNames: Array<String?>,
    progressRequestListener: WrSdkHttpClientProgressRequestBody.ProgressRequestListener?
  ): Call {
    return newCall(buildRequest(path, method, queryParams, collectionQueryParams, body, headerParams, formParams, authNames, progressRequestListener))
  }

  @Throws(WrSdkHttpClientException::class)
  fun <T> handleResponse(response: Response, returnType: Type?): T? {
    if (response.isSuccessful) {
      // The body is closed without being read so the connection is released. The result is null
      // either way.
      if (returnType == null || response.code() == 204) {
        // returning null if the returnType is not defined,
        // or the status code is 204 (No Content)
        if (response.body() != null) {
            try{
                response.body()?.close()
            } catch (e: IOException) {
                throw WrSdkHttpClientException(
                    response.message(),
                    e,
                    response.code(),
                    response.headers().toMultimap()
                )
            }

        }
        return null
      } else {
        return deserialize(response, returnType)
      }
    } else {
      var respBody: String? = null
      if (response.body() != null) {
        try {
          // The error body is read so it can travel with the exception.
          respBody = response.body()?.string()
        } catch (e: IOException) {
          throw WrSdkHttpClientException(
            response.message(), e, response.code(),
            response.headers().toMultimap()
          )
        }
      }
      throw WrSdkHttpClientException(
        response.message(), response.code(),
        response.headers().toMultimap(), respBody
      )
    }
  }

  @Throws(WrSdkHttpClientException::class)
  fun <T : Any?> executeAsync(call: Call, returnType: Type?, callback: WrSdkHttpClientCallback<T>) {
    val wrappedCallback = WrSdkHttpClientExecuteCallback(returnType, callback, this)

    // The host check throws before enqueue, so the callback is never invoked for a refused host.
    if(!verifyCanExecuteCall(call)){
        throw WrSdkHttpClientException(WrSdkHttpClientException.EXCEPTION_CODE_NO_MATCHING_PINNED_CERTIFICATE, WrSdkHttpClientException.EXCEPTION_MESSAGE_NO_MATCHING_PINNED_CERTIFICATE)
    }

    call.enqueue(wrappedCallback)
  }

  /**
   * This rebuilds the pinner from the current map and always reports true.
   */
  fun pinCertificate(): Boolean {
      val builder = client.newBuilder()

      rebuildCertificatePinList(builder)

      return true
  }

  fun getHttpClient():WrSdkHttpClient{
      return this
  }

  //<editor-fold desc="Private Functions">
  /**
   * The call can only be executed if the hostname is in the certificatePins collection.
   */
  private fun verifyCanExecuteCall(call: Call): Boolean {
      val url: HttpUrl = call.request().url()
      val hostname = generateHostname(url.host())

      return if (certificatePins.isEmpty()) false else certificatePins.containsKey(hostname)
  }

  private fun parameterToPair(name: String?, value: Any?): List<WrSdkHttpClientPair> {
      val params: MutableList<WrSdkHttpClientPair> = mutableListOf()

      // preconditions
      if (name == null || name.isEmpty() || value == null || value is Collection<*>) return params

      params.add(WrSdkHttpClientPair(name, parameterToString(value)))
      return params
  }

  private fun parameterToPairs(
      collectionFormat: String?,
      name: String?,
      value: Collection<*>?
  ): List<WrSdkHttpClientPair> {
      val params: MutableList<WrSdkHttpClientPair> = mutableListOf()

      // preconditions
      if (name == null || name.isEmpty() || value == null || value.isEmpty()) {
          return params
      }

      // create the params based on the collection format
      if (collectionFormat == "multi") {
          value.forEach { item: Any? ->
              params.add(
                  WrSdkHttpClientPair(
                      name,
                      escapeString(parameterToString(item))
                  )
              ) }

          return params
      }

      // An unknown or null format falls back to a comma. Non-comma delimiters are escaped, so
      // space becomes "%20", tab "%09" and "|" "%7C".
      var delimiter = ","

      when (collectionFormat) {
          "csv" -> delimiter = ","
          "ssv" -> delimiter = escapeString(" ")
          "tsv" -> delimiter = escapeString("\t")
          "pipes" -> delimiter = escapeString("|")
      }

      val sb = StringBuilder()

      value.forEach { item: Any? ->
          sb.append(delimiter)
          sb.append(escapeString(parameterToString(item)))
      }

      // Each item is preceded by the delimiter, so the first one is cut by its length. The length
      // can be 3 for an escaped delimiter. For example, ssv of [a, b] builds "%20a%20b" and yields
      // "a%20b".
      params.add(WrSdkHttpClientPair(name, sb.substring(delimiter.length)))

      return params
  }

  private fun escapeString(str: String): String {
      return try {
          // URLEncoder does form encoding and turns a space into "+". Replacing it with "%20"
          // keeps query values literal, so "a b" becomes "a%20b". If the charset is unsupported,
          // the raw string is returned unescaped.
          URLEncoder.encode(str, "utf8").replace("\\+".toRegex(), "%20")
      } catch (e: UnsupportedEncodingException) {
          str
      }
  }

  private fun generateHostname(domainURL: String): String {
      var hostname = domainURL

      try {
          if (hostname.contains("http")) {
              hostname = URI(hostname).host
          }
      } catch (e: URISyntaxException) {
          // Intentionally left Blank
      }

      if (hostname.startsWith("www.")) {
          hostname = hostname.substring(4)
      }

      return hostname
  }

  private fun pinCertificatesByHostname(hostname: String, builder: OkHttpClient.Builder): Boolean {
      try {
          // Any exception from the factory is treated the same as having no pins for the host.
          val certPins = WrSdkCertificateFactory.getCertificatePinsByHostname(hostname)

          if (certPins != null) {
              addCertificatePin(hostname, certPins)
              rebuildCertificatePinList(builder)
              return true
          }
      } catch (ignored: Exception) {
      }

      return false
  }

  private fun rebuildCertificatePinList(builder: OkHttpClient.Builder) {
      val pinnerBuilder = CertificatePinner.Builder()

      val hostnames = certificatePins.keys

      hostnames.forEach { hostname: String ->
          val pins = certificatePins[hostname]?.getCertPins()

          pins?.forEach { pin:String ->
              if (pin.isNotEmpty()) {
                  // Empty pin strings are skipped. Pins are registered under the normalized
                  // hostname used as the map key and under its www form.
                  pinnerBuilder.add(hostname, pin)
                  pinnerBuilder.add("www.$hostname", pin)
              }
          }
      }

      builder.certificatePinner(pinnerBuilder.build())

      // This replaces the live client. Callers holding the previous OkHttpClient keep the old
      // pinner.
      client = builder.build()
  }

  private fun addCertificatePin(hostname: String, certPins: WrSdkCertificateBase) {
      certificatePins.put(hostname, certPins)
  }

  private fun setWrHttpClientConfiguration(clientConfig: WrSdkHttpClientConfig, builder: OkHttpClient.Builder) {
      builder.connectTimeout(clientConfig.connectionTimeoutMillis, TimeUnit.MILLISECONDS)
      builder.writeTimeout(clientConfig.writeTimeoutMillis, TimeUnit.MILLISECONDS)
      builder.readTimeout(clientConfig.readTimeoutMillis, TimeUnit.MILLISECONDS)
      builder.cache(clientConfig.cache)

      val ua = clientConfig.userAgent

      if (!ua.isNullOrEmpty()) {
          builder.addInterceptor(WrSdkHttpClientUserAgentInterceptor(ua))
      }
  }

  @Throws(WrSdkHttpClientException::class)
  private fun buildRequest(
    path: String,
    method: String,
    queryParams: MutableList<WrSdkHttpClientPair>,
    collectionQueryParams: MutableList<WrSdkHttpClientPair>,
    body: Any?,
    headerParams: MutableMap<String, String>,
    formParams: Map<String, Any?>,
    authNames: Array<String?>,
    progressRequestListener: WrSdkHttpClientProgressRequestBody.ProgressRequestListener?
  ): Request {

    // Auth runs first so that query params and headers it adds are part of the URL and headers
    // built below. An unknown auth name throws a RuntimeException.
    updateParamsForAuth(authNames, queryParams, headerParams)

    val url = buildUrl(path, queryParams, collectionQueryParams)
    val reqBuilder = Request.Builder().url(url)
    processHeaderParams(headerParams, reqBuilder)

    // ensuring a default content type
    val contentType = headerParams[HEADER_CONTENT_TYPE] ?: CONTENT_TYPE_JSON

    val requestBody = generateRequestBody(contentType, formParams, method, body)

    // Progress is only reported when a body exists to wrap.
    val request:Request = if(progressRequestListener != null && requestBody != null) {
      val progressRequestBody = WrSdkHttpClientProgressRequestBody(requestBody, progressRequestListener)
      reqBuilder.method(method, progressRequestBody).build()
    } else {
      reqBuilder.method(method, requestBody).build()
    }
    return request
  }

  @Throws(WrSdkHttpClientException::class)
  private fun generateRequestBody(
    contentType: String,
    formParams: Map<String, Any?>,
    method: String,
    body: Any?
  ): RequestBody? {

    // Methods that permit no body, such as GET or HEAD, get none regardless of body or form
    // params.
    if (!HttpMethod.permitsRequestBody(method)) {
      return null
    }

    when (contentType) {
      // Only these exact content-type strings select form building, and then body is ignored.
      // Other types, including ones with parameters, go to serialize.
      CONTENT_TYPE_FORM_ENCODED -> return buildRequestBodyFormEncoding(formParams)
      CONTENT_TYPE_MULTIPART_FORM_DATA -> return buildRequestBodyMultipart(formParams)
    }

    return when (body) {
      null -> when {
        // DELETE without a body sends none. Other methods get an empty body, since OkHttp rejects
        // POST, PUT and PATCH without one.
        method.equals("DELETE",true) -> null
        else -> RequestBody.create(MediaType.parse(contentType), "")
      }
      else -> serialize(body, contentType)
    }

  }

  private fun buildRequestBodyFormEncoding(formParams: Map<String, Any?>): RequestBody {

    val formBuilder = FormBody.Builder()
    formParams.forEach { (key, value) -> formBuilder.add(key, this.parameterToString(value)) }
    return formBuilder.build()

  }

  private fun buildRequestBodyMultipart(formParams: Map<String, Any?>): RequestBody {

    val mpBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
    formParams.forEach { (key, value) ->
      if (value is File) {
        val body = RequestBody.create(
          MediaType.parse(guessContentTypeFromFile(value)),
          value as File
        )
        mpBuilder.addPart(
          Headers.of(
            HEADER_CONTENT_DISPOSITION,
            "form-data; name=\"$key\"; filename=\"${value.name}\""
          ), body
        )
      } else {
        mpBuilder.addPart(
          Headers.of(HEADER_CONTENT_DISPOSITION, "form-data; name=\"$key\""),
          RequestBody.create(null, this.parameterToString(value))
        )
      }
    }
    return mpBuilder.build()
  }

  private fun guessContentTypeFromFile(file: File): String {

    val contentType = URLConnection.guessContentTypeFromName(file.name)
    if (contentType == null) {
      return CONTENT_TYPE_OCTET_STREAM
    } else {
      return contentType
    }

  }

  private fun processHeaderParams(
    headerParams: MutableMap<String, String>,
    reqBuilder: Request.Builder
  ) {
    headerParams.forEach { (key, value) ->
      reqBuilder.header(
        key,
        this.parameterToString(
          value
        )
      )
    }
    // Default headers only fill names the call did not supply, so per-call headers always win.
    for ((key, value) in defaultHeaderMap) {
      if (!headerParams.containsKey(key)) {
        reqBuilder.header(key, this.parameterToString(value))
      }
    }
  }

  private fun buildUrl(
    path: String,
    queryParams: MutableList<WrSdkHttpClientPair>?,
    collectionQueryParams: MutableList<WrSdkHttpClientPair>?
  ): String {

    val url = StringBuilder()
    url.append(basePath).append(path)

    var prefix: String? = "?"
    if (!queryParams.isNullOrEmpty()) {

      // A path that already carries a query string is continued with "&" instead of a second "?".
      if (path.contains("?")) {
        prefix = "&"
      }

      queryParams.forEach { param ->
        if (param.value != null) {
          if (prefix != null) {
            url.append(prefix)
            prefix = null
          } else {
            url.append("&")
          }
          val value = parameterToString(param.value)

          url.append(escapeString(param.name)).append("=").append(escapeString(value))
        }
      }
    }

    if (!collectionQueryParams.isNullOrEmpty()) {
      // This checks the URL built so far, so a "?" from the path or from plain query params
      // switches the separator to "&".
      if (url.toString().contains("?")) {
        prefix = "&"
      }

      collectionQueryParams.forEach { param ->
        if (param.value != null) {

          if (prefix != null) {
            url.append(prefix)
            prefix = null
          } else {
            url.append("&")
          }
          val value = parameterToString(
            param.value
          )

          // collection query parameter value already escaped as part of parameterToPairs
          url.append(escapeString(param.name)).append("=").append(value)
        }
      }
    }

    return url.toString()
  }

  private fun updateParamsForAuth(
    authNames: Array<String?>,
    queryParams: MutableList<WrSdkHttpClientPair>,
    headerParams: MutableMap<String, String>
  ) {
    for (authName in authNames) {
      val auth = mAuthentications[authName]
      if (auth == null) throw RuntimeException("WrSdkHttpClientAuthentication undefined: $authName")
      auth.applyToParams(queryParams, headerParams)
    }
  }

  private fun isJsonMime(mime: String?): Boolean {
    val jsonMime = "(?i)^(application/json|[^;/ \t]+/[^;/ \t]+[+]json)[ \t]*(;.*)?$"
    return mime != null && (mime.matches(jsonMime.toRegex()) || mime == "*/*")
  }

  @Throws(WrSdkHttpClientException::class)
  private fun <T> deserialize(response: Response?, returnType: Type?): T? {

    if (response == null || returnType == null) {
      return null
    }

    // Byte arrays are recognized only by the type's string form.
    if ("byte[]" == returnType.toString()) {
      // Handle binary response (byte array).
      try {
        return response.body()?.bytes() as T
      } catch (e: IOException) {
        throw WrSdkHttpClientException(e)
      }
    } else if (returnType == File::class.java) {
      // Handle file downloading.
      return downloadFileFromResponse(response) as T?
    }

    // The whole body is read into memory. An empty body yields null rather than a deserialization
    // error.
    val respBody = response.body()!!.string()
    if (respBody.isEmpty()) {
      return null
    }

    var contentType = response.headers().get(HEADER_CONTENT_TYPE)
    // A missing Content-Type is assumed to be JSON.
    if (contentType == null) {
      contentType = CONTENT_TYPE_JSON
    }

    if (isJsonMime(contentType)) {
      return json.deserialize(respBody, returnType)
    } else if (returnType == String::class.java) {
      // Expecting string, return the raw response body.
      return respBody as T
    } else {
      throw WrSdkHttpClientException(
        "Content type \"" + contentType + "\" is not supported for type: " + returnType,
        response.code(),
        response.headers().toMultimap(),
        respBody
      )
    }

  }

  @Throws(WrSdkHttpClientException::class)
  private fun downloadFileFromResponse(response: Response): File {

    try {
      val file = prepareDownloadFile(response)
      // The entire body is streamed to the file before returning.
      val sink = Okio.buffer(Okio.sink(file))
      sink.writeAll(response.body()!!.source())
      sink.close()
      return file
    } catch (e: IOException) {
      throw WrSdkHttpClientException(e)
    }

  }

  @Throws(IOException::class)
  private fun prepareDownloadFile(response: Response): File {

      // Get filename from the Content-Disposition header.
      var filename: String? = null
      val contentDisposition = response.header(HEADER_CONTENT_DISPOSITION)

      if (contentDisposition != null && "" != contentDisposition) {
          // This captures the filename up to a quote or whitespace, so `attachment;
          // filename="report.pdf"` gives report.pdf.
          val pattern = Pattern.compile("filename=['\"]?([^'\"\\s]+)['\"]?")
          val matcher = pattern.matcher(contentDisposition)
          if (matcher.find()) {
              filename = sanitizeFilename(matcher.group(1))
          }
      }

      var prefix = "download-"
      var suffix: String? = ""

      if (filename != null) {

          // The split is at the last dot, so "report.tar.gz" gives prefix "report.tar-" and suffix
          // ".gz". createTempFile adds random digits between them.
          val pos = filename!!.lastIndexOf(".")
          if (pos == -1) {
              prefix = "$filename-"
              // no extension: File.createTempFile falls back to its default suffix
              suffix = null
          } else {
              prefix = filename!!.substring(0, pos) + "-"
              suffix = filename!!.substring(pos)
          }
          // File.createTempFile requires the prefix to be at least three characters long
          if (prefix.length < 3)
              prefix = "download-"

      }

      var file: File
      // Without a temp folder, the system default temp directory is used.
      if (tempFolderPath == null) {
          file = File.createTempFile(prefix, suffix)
      } else {
          file = File.createTempFile(prefix, suffix, File(tempFolderPath!!))
      }

      return file

  }


  private fun sanitizeFilename(filename: String): String {
    // This removes everything up to the last slash or backslash, so "../a/b.txt" becomes "b.txt".
    return filename.replace(".*[/\\\\]".toRegex(), "")
  }

  @Throws(WrSdkHttpClientException::class)
  private fun serialize(obj: Any, contentType: String): RequestBody {

    var content: String

    // Byte arrays and files are sent raw under the given content type. Any other object requires a
    // JSON content type, or the call throws.
    if (obj is ByteArray) {
      // Binary (byte array)
      return RequestBody.create(MediaType.parse(contentType), obj as ByteArray?)
    } else if (obj is File) {
      // File body parameter support.
      return RequestBody.create(MediaType.parse(contentType), obj as File?)
    } else if (isJsonMime(contentType)) {
      content = json.serialize(obj)
    } else {
      throw WrSdkHttpClientException("Content type \"$contentType\" is not supported")
    }
    return RequestBody.create(MediaType.parse(contentType), content)

  }

  //</editor-fold>

  class WrSdkHttpClientInterceptorList(var client: OkHttpClient): ArrayList<Interceptor>(){
      override fun contains(element: Interceptor): Boolean {
        return super.contains(element)
      }

      override val size: Int
          get() = super.size

      override fun indexOf(element: Interceptor): Int {
        return super.indexOf(element)
      }

      override fun lastIndexOf(element: Interceptor): Int {
        return super.lastIndexOf(element)
      }

      override fun remove(element: Interceptor): Boolean {
        return super.remove(element)
      }

      override fun removeAt(index: Int): Interceptor {
        return super.removeAt(index)
      }

      override fun add(element: Interceptor): Boolean {
          super.add(element)

          // Adding rebuilds the list's own client with the interceptor appended, and always
          // reports true.
          client = client.newBuilder().addInterceptor(element).build()

          return true
      }
  }

  companion object {
    const val HEADER_CONTENT_DISPOSITION = "Content-Disposition"
    const val HEADER_CONTENT_TYPE = "Content-Type"
    const val CONTENT_TYPE_FORM_ENCODED = "application/x-www-form-urlencoded"
    const val CONTENT_TYPE_MULTIPART_FORM_DATA = "multipart/form-data"
    const val CONTENT_TYPE_JSON = "application/json"
    const val CONTENT_TYPE_OCTET_STREAM = "application/octet-stream"
  }



}
