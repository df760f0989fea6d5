// Stand-in for the Active Directory server that com.wb.ldap.LDAP binds to: UnboundID's in-memory
// LDAP server, answering binds as user@domain with AD's messages. Started by bin/servers.sh.
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;

/**
 * Arguments: port (default 3389), domain (default wolf.local), LDIF file of the users (default
 * stubs/standin/ad-users.ldif): entries cn=USER under the domain's dc=... base, with userPassword,
 * and lockoutTime on a locked account. A bind as USER@domain fails as AD's does: "data 525" for
 * an unknown user, "data 775" for a locked account, "data 52e" for a wrong password; otherwise it
 * binds as the user's entry.
 */
public class AdStandIn extends InMemoryOperationInterceptor {
	private InMemoryDirectoryServer server;
	private String domain;
	private String baseDn;

	@Override
	public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
		SimpleBindRequest bind = request.getRequest();
		String name = bind.getBindDN();
		int at = name.lastIndexOf('@');
		if (at < 0) {
			return;
		}
		String password = bind.getPassword() == null ? "" : bind.getPassword().stringValue();
		Entry user = null;
		if (name.substring(at + 1).equalsIgnoreCase(domain)) {
			try {
				user = server.getEntry(new RDN("cn", name.substring(0, at)) + "," + baseDn);
			} catch (LDAPException e) {
				// not a valid name: unknown user
			}
		}
		if (user == null) {
			throw refused("525");
		}
		if (user.hasAttribute("lockoutTime")) {
			throw refused("775");
		}
		if (!password.equals(user.getAttributeValue("userPassword"))) {
			throw refused("52e");
		}
		request.setRequest(new SimpleBindRequest(user.getDN(), password));
	}

	private static LDAPException refused(String data) {
		return new LDAPException(ResultCode.INVALID_CREDENTIALS,
				"80090308: LdapErr: DSID-0C09042F, comment: AcceptSecurityContext error, data " + data + ", v4563");
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : "3389");
		AdStandIn ad = new AdStandIn();
		ad.domain = args.length > 1 ? args[1] : "wolf.local";
		ad.baseDn = "dc=" + ad.domain.replace(".", ",dc=");
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ad.baseDn);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
		config.addInMemoryOperationInterceptor(ad);
		ad.server = new InMemoryDirectoryServer(config);
		ad.server.importFromLDIF(true, args.length > 2 ? args[2] : "stubs/standin/ad-users.ldif");
		ad.server.startListening();
		System.out.println("Active Directory stand-in listening on ldap://127.0.0.1:" + port + ", domain " + ad.domain);
	}
}
