/*
 * Blocking team membership calls that report success or failure as a Result.
 */
package team.api

import androidx.annotation.WorkerThread

interface TeamMembershipApi
{
	@WorkerThread
	fun removeUser(userName: String) : Result<Unit>

	@WorkerThread
	fun leaveChannel(channelName: String) : Result<Unit>
}
