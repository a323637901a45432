/*
 * Serializable invite payload for non-team accounts, holding username, network, full name and an
 * optional phone and email, with value equality over all five. It fills the InviteFormState
 * accessors with these fields, and the JSON adapter reads them back through those accessors when
 * writing.
 */
package com.seldezo.plugininvite

import com.squareup.moshi.JsonClass
import app.invite.InviteFormState

@JsonClass(generateAdapter = true)
class SeldezoWorkInvitePayload(
  private val username: String,
  private val network: String,
  private var fullName: String,
  private var phone: String?,
  private var email: String?,
) : InviteFormState {

  fun getNetwork(): String {
    return network
  }

  fun getUsername(): String {
    return username
  }

  /**
   * Returns and sets the full name, which the adapter writes under "fullName".
   */
  override fun getPhoneNumber(): String {
    return fullName
  }

  /**
   * Carries the nullable phone, written as "phone". The error-message accessors likewise carry the
   * email.
   */
  override fun getCountryCode(): String? {
    return phone
  }

  override fun getErrorMessage(): String? {
    return email
  }

  override fun setPhoneNumber(value: String) {
    fullName = value
  }

  override fun setCountryCode(value: String?) {
    phone = value
  }

  override fun setErrorMessage(value: String?) {
    email = value
  }

  override fun toString(): String {
    return "SeldezoWorkInvitePayload(username=$username, network=$network, fullName=$fullName, phone=$phone, email=$email)"
  }

  /**
   * A null phone or email hashes as 0, matching equals(), which compares the same five fields.
   */
  override fun hashCode(): Int {
    var result: Int = username.hashCode()
    result = result * 31 + network.hashCode()
    result = result * 31 + fullName.hashCode()
    result = result * 31 + (phone?.hashCode() ?: 0)
    result = result * 31 + (email?.hashCode() ?: 0)
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SeldezoWorkInvitePayload) return false
    if (username != other.username) return false
    if (network != other.network) return false
    if (fullName != other.fullName) return false
    if (phone != other.phone) return false
    if (email != other.email) return false
    return true
  }
}
