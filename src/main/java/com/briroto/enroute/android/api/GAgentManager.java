/*
 * Agent administration for an organization: refresh and read the agent list, look an agent up by
 * id, create an agent, update each field on its own, delete an agent, and send feedback. The
 * writing methods return nothing, and the manager is a GSource that takes listeners. Each write
 * has a call class in the lib package that takes the same arguments.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.toolbox.listener.GSource;

public interface GAgentManager extends GSource {
void refresh();

GArray<GAgent> getAgents();

GAgent findAgentById(long agentId);

void createAgent(String displayName, String username, String password);

void updateAgentName(GAgent agent, String newName);

void updateAgentPassword(GAgent agent, String newPassword);

void updateAgentAvatar(GAgent agent, GDrawable avatar);

void updateAgentRoles(GAgent agent, GArray<String> roles);

void updateAgentTags(GAgent agent, GArray<String> tags);

void deleteAgent(GAgent agent);

void submitAgentFeedback(GPrimitive feedback);
}
