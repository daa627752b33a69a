package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * Battles in Robocode itself, on the robots directory that the build assembles (ROBOTPATH and RANDOMSEED are set by Surefire).
 */
public class KippycakesBattleTest
{
    /**
     * One engine for the whole class, built before the first test and closed after the last.
     */
    private static RobocodeEngine m_engine;

    @BeforeClass
    public static void StartEngine()
    {
        // The engine's home is the build's target directory.
        m_engine = new RobocodeEngine(new File("target"));
    }

    @AfterClass
    public static void CloseEngine()
    {
        m_engine.close();
    }

    // Runs a battle and returns its results, ranked; the listener may also watch each turn
    private static BattleResults[] RunBattle(int _rounds, String _robots, BattleAdaptor _listener)
    {
        // A one-element array, because the anonymous listener can only capture an effectively
        // final local. The element stays null if the battle never completes.
        final BattleResults[][] _results = new BattleResults[1][];
        BattleAdaptor _resultsListener = new BattleAdaptor()
        {
            public void onBattleCompleted(BattleCompletedEvent e)
            {
                // Sorted by rank, so index 0 is the winner and index 1 the runner-up in a duel.
                _results[0] = e.getSortedResults();
            }
        };
        // Every test shares the engine, so both listeners are added before the run and removed
        // after it. Otherwise later battles would still report to them.
        m_engine.addBattleListener(_resultsListener);
        m_engine.addBattleListener(_listener);
        // True waits until the battle is over, so the result is set before it is read.
        m_engine.runBattle(new BattleSpecification(_rounds, new BattlefieldSpecification(800, 600),
            m_engine.getLocalRepository(_robots)), true);
        m_engine.removeBattleListener(_resultsListener);
        m_engine.removeBattleListener(_listener);
        return _results[0];
    }

    @Test
    public void WinsOneOnOneAndDealsBulletDamage()
    {
        BattleResults[] _results = RunBattle(3, "examples.Kippycakes*,sample.Walls", new BattleAdaptor() {});

        assertEquals("examples.Kippycakes*", _results[0].getTeamLeaderName());
        assertTrue(_results[0].getBulletDamage() > 0);
    }

    @Test
    public void SurfingDodgesTrackFire()
    {
        BattleResults[] _results = RunBattle(3, "examples.Kippycakes*,sample.TrackFire", new BattleAdaptor() {});

        assertEquals("examples.Kippycakes*", _results[0].getTeamLeaderName());
        // Every round is won, not only the most points overall.
        assertEquals(3, _results[0].getFirsts());
        // Measured: about 5 a round when surfing, over 100 a round without it
        assertTrue("TrackFire's bullet damage " + _results[1].getBulletDamage(), _results[1].getBulletDamage() < 100);
    }

    @Test
    public void TeammatesRarelyHitEachOther()
    {
        final Set<String> _friendlyHits = new HashSet<String>();
        final Set<String> _enemyHits = new HashSet<String>();

        RunBattle(5, "examples.KippycakesTeam*,sample.SpinBot,sample.Crazy", new BattleAdaptor()
        {
            public void onTurnEnded(TurnEndedEvent e)
            {
                ITurnSnapshot _turn = e.getTurnSnapshot();
                IRobotSnapshot[] _robots = _turn.getRobots();
                for(IBulletSnapshot _bullet : _turn.getBullets())
                {
                    // Owner and victim indices point into this turn's robot array.
                    IRobotSnapshot _owner = _robots[_bullet.getOwnerIndex()];
                    // A team leader's death hits its teammates with a bullet of power 4: that is no shot
                    if(_bullet.getState() == BulletState.HIT_VICTIM && _bullet.getPower() <= 3
                        && _owner.getName().startsWith("examples.Kippycakes"))
                    {
                        // A hit stays in this state for a few turns: count each bullet once
                        String _key = _turn.getRound() + ":" + _bullet.getOwnerIndex() + ":" + _bullet.getBulletId();
                        boolean _friendly = _robots[_bullet.getVictimIndex()].getTeamIndex() == _owner.getTeamIndex();
                        (_friendly ? _friendlyHits : _enemyHits).add(_key);
                    }
                }
            }
        });

        // Measured: about a tenth as many friendly hits as hits on enemies; without the teammate check, about half
        assertTrue(_friendlyHits.size() + " friendly hits, " + _enemyHits.size() + " on enemies",
            _friendlyHits.size() * 4 < _enemyHits.size());
    }
}
