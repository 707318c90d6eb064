/*
 * User profile that Gson fills from snake_case JSON keys such as role_group_id or img_path. It
 * inherits return_code and return_message from ResponseCode, so one object carries both status and
 * profile.
 */
package com.mivovel.apps.model

import com.google.gson.annotations.SerializedName

/**
 * firstname, lastname and email have no SerializedName, so their JSON keys match the property
 * names; isChangePassword reads change_pwd_flag, not LoginResponse's force_change_pwd_flag.
 */
data class UserProfile(var firstname: String, var lastname: String, var email: String,
                       @SerializedName("change_pwd_flag") var isChangePassword: Boolean,
                       @SerializedName("role_name") var roleName: String,
                       @SerializedName("role_id") var roleId: Int,
                       @SerializedName("company_id") var companyId: Int,
                       @SerializedName("company_name") var companyName: String,
                       @SerializedName("branch_id") var branchId: Int,
                       @SerializedName("branch_name") var branchName: String,
                       @SerializedName("role_group_id") var roleGroupId: Int,
                       @SerializedName("role_group_name") var roleGroupName: String,
                       @SerializedName("uninstall_flag") var uninstallFlag: Boolean,
                       @SerializedName("img_path") var imageUrl: String): ResponseCode()
