/*
 * Outer wrapper of the matchmaking reply, exposing its Res through a read-only getter.
 */
package it.dortevio.mobile.lamiera.models.matchmaking;

public class MatchMakingResponse {

    private Res res;

    public Res getRes() {
        return res;
    }
}
