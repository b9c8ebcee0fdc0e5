// Stand-in for the Play licensing client (stubs/): the policy that turns server responses into an access decision.
package com.google.android.vending.licensing;

public interface Policy {
	int LICENSED = 1;
	int NOT_LICENSED = 2;
	int RETRY = 3;

	void processServerResponse(int response);

	boolean allowAccess();
}
