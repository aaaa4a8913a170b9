/*
 * The profile page reached from the settings card 个人资料. ProfileRoute builds a ProfileViewModel
 * with the caller's logout, collects its state and shows it in the settings sub-page frame: the
 * account card (account, role, shop), the nickname editor and the change-password entry with its
 * dialog. Once the view model reports the password changed (it has already logged out), the route
 * hands the logout message to onPasswordChanged, which takes the app back to login.
 */
package cn.obnetix.merchant.ui.config.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.ProfileRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.common.ErrorBox
import cn.obnetix.merchant.ui.common.LoadingBox
import cn.obnetix.merchant.ui.common.SectionCard
import cn.obnetix.merchant.ui.settings.SettingsInfoRow
import cn.obnetix.merchant.ui.settings.SettingsSubRoute
import cn.obnetix.merchant.ui.theme.inkSecondary

/**
 * 个人资料页：查看账号资料、修改昵称与登录密码。
 *
 * @param onLoggedOut 改密成功后由 [ProfileViewModel] 调用，结束本机登录态。
 * @param onPasswordChanged 改密成功后回登录页，参数为登录页提示。
 */
@Composable
fun ProfileRoute(
    session: Session?,
    profileRepository: ProfileRepository,
    terminalRepository: TerminalRepository,
    networkStatus: NetworkStatusController,
    onLoggedOut: () -> Unit,
    onPasswordChanged: (String) -> Unit,
    onBack: () -> Unit,
    onBackToTables: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenFastFood: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val viewModel: ProfileViewModel = viewModel(initializer = { ProfileViewModel(profileRepository, onLoggedOut) })
    val state by viewModel.state.collectAsStateWithLifecycle()
    LaunchedEffect(state.passwordChanged) {
        if (state.passwordChanged) onPasswordChanged(state.logoutMessage.orEmpty())
    }
    SettingsSubRoute(
        title = "个人资料",
        session = session,
        terminalRepository = terminalRepository,
        networkStatus = networkStatus,
        onRetry = viewModel::retry,
        onBack = onBack,
        onBackToTables = onBackToTables,
        onOpenOrders = onOpenOrders,
        onOpenFastFood = onOpenFastFood,
        onOpenSettings = onOpenSettings,
    ) {
        val profile = state.profile
        when {
            profile != null -> {
                SectionCard(title = "账号") {
                    SettingsInfoRow("账号", profile.accountLabel)
                    SettingsInfoRow("角色", profile.roleLabel)
                    SettingsInfoRow("店铺", profile.shopLabel)
                }
                SectionCard(title = "修改昵称") {
                    OutlinedTextField(
                        value = state.nameInput,
                        onValueChange = viewModel::onNameChange,
                        label = { Text("昵称") },
                        singleLine = true,
                        enabled = !state.saving,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(onClick = viewModel::saveName, enabled = !state.saving) {
                        Text(if (state.saving) "保存中…" else "保存")
                    }
                    state.nameError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    state.successMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                }
                SectionCard(title = "登录密码") {
                    Text("修改成功后需要用新密码重新登录。", color = inkSecondary, style = MaterialTheme.typography.bodySmall)
                    OutlinedButton(onClick = viewModel::openChangePassword) { Text("修改密码") }
                }
            }
            state.errorMessage != null -> ErrorBox(state.errorMessage.orEmpty(), viewModel::retry)
            else -> LoadingBox()
        }
    }
    val password = state.passwordState
    if (password.visible) {
        AlertDialog(
            onDismissRequest = viewModel::dismissChangePassword,
            title = { Text("修改登录密码") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = password.newPassword,
                        onValueChange = viewModel::onNewPasswordChange,
                        label = { Text("新密码") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = !password.submitting,
                    )
                    OutlinedTextField(
                        value = password.confirmPassword,
                        onValueChange = viewModel::onConfirmPasswordChange,
                        label = { Text("确认新密码") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = !password.submitting,
                    )
                    password.dialogError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = viewModel::submitChangePassword, enabled = !password.submitting) {
                    Text(if (password.submitting) "提交中…" else "确认修改")
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::dismissChangePassword, enabled = !password.submitting) { Text("取消") }
            },
        )
    }
}
