package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;

/**
 * The robot's handlers and rules, called on a robot outside a battle.
 * Its enemy fires from (400, 100) straight up the field at it, standing 200 away at (400, 300).
 */
public class KippycakesTest
{
    private Kippycakes m_robot;
    private Point2D.Double m_origin = new Point2D.Double(400, 100);

    @Before
    public void SetUp()
    {
        // These statistics are static and outlive each robot, so every test starts from zero and
        // full enemy energy.
        Arrays.fill(Kippycakes.m_visits, 0);
        Arrays.fill(Kippycakes.m_targetingStats, 0);
        Kippycakes.m_enemyEnergy = 100;

        m_robot = new Kippycakes();
        // Only bullets from this name count as the tracked enemy's.
        m_robot.m_enemyName = "enemy";
        m_robot.m_location = new Point2D.Double(400, 300);
        m_robot.m_waves = new ArrayList();
    }

    // A wave of power 2 (velocity 14) that has reached the robot
    private Kippycakes.Wave ArrivedWave()
    {
        Kippycakes.Wave _wave = m_robot.new Wave(m_origin, 0, 0.0, 2.0, 1);
        // This equals the distance from the origin to the robot, so the wave is at it.
        _wave.m_distanceTraveled = 200;
        return _wave;
    }

    // The point 200 from the origin at the given guess factor of a power 2 wave
    private Point2D.Double AtGuessFactor(double _guessFactor)
    {
        // The bullet velocity, 20 - 3 * 2 = 14, sets the escape angle that the guess factor
        // scales.
        return Kippycakes.ProjectVector(m_origin, _guessFactor * Kippycakes.CalculateMaxEscapeAngle(14), 200);
    }

    private Bullet PowerTwoBullet(String _owner, Point2D.Double _at)
    {
        // Heading 0, inactive, with id 1.
        return new Bullet(0, _at.x, _at.y, 2, _owner, "examples.Kippycakes*", false, 1);
    }

    @Test
    public void LearnsFromTheTrackedEnemysHitsOnly()
    {
        m_robot.m_waves.add(ArrivedWave());

        m_robot.onHitByBullet(new HitByBulletEvent(0, PowerTwoBullet("other", AtGuessFactor(0.55))));
        assertEquals(0, Arrays.stream(Kippycakes.m_visits).sum(), 0);
        assertEquals(100, Kippycakes.m_enemyEnergy, 1e-9);
        assertEquals(1, m_robot.m_waves.size());

        m_robot.onHitByBullet(new HitByBulletEvent(0, PowerTwoBullet("enemy", AtGuessFactor(0.55))));
        // Most at the hit's factor index, less the farther a bin is from it
        assertEquals(1, Kippycakes.m_visits[15], 1e-9);
        assertEquals(0.5, Kippycakes.m_visits[14], 1e-9);
        // A hit of power 2 gives its shooter 3 * 2 = 6 energy.
        assertEquals(106, Kippycakes.m_enemyEnergy, 1e-9);
        // The wave that hit is dropped.
        assertTrue(m_robot.m_waves.isEmpty());

        // A bullet of ours that meets the enemy's bullet tells where it aimed too, but gives the enemy no energy
        m_robot.m_waves.add(ArrivedWave());
        Bullet _ours = PowerTwoBullet("examples.Kippycakes*", AtGuessFactor(-0.45));
        m_robot.onBulletHitBullet(new BulletHitBulletEvent(_ours, PowerTwoBullet("enemy", AtGuessFactor(-0.45))));
        // 1 from this hit, 1 / 101 from the first one, ten bins away
        assertEquals(1 + 1.0 / 101, Kippycakes.m_visits[5], 1e-9);
        assertEquals(106, Kippycakes.m_enemyEnergy, 1e-9);
        assertTrue(m_robot.m_waves.isEmpty());
    }

    @Test
    public void FactorIndexClampsToTheEdgeBins()
    {
        Kippycakes.Wave _wave = ArrivedWave();

        // Factors beyond ±1 clamp to the first and last of bins 0 to 20.
        assertEquals(20, Kippycakes.GetFactorIndex(_wave, AtGuessFactor(1.5)));
        assertEquals(0, Kippycakes.GetFactorIndex(_wave, AtGuessFactor(-1.5)));
    }

    @Test
    public void OwnHitsLowerTheTrackedEnemysEnergy()
    {
        Bullet _bullet = new Bullet(0, 400, 300, 3, "examples.Kippycakes*", "enemy", false, 1);

        // A hit on a robot other than the tracked enemy changes nothing.
        m_robot.onBulletHit(new BulletHitEvent("other", 50, _bullet));
        assertEquals(100, Kippycakes.m_enemyEnergy, 1e-9);

        m_robot.onBulletHit(new BulletHitEvent("enemy", 84, _bullet));
        // Power 3 deals 4 * 3 plus 2 * (3 - 1), 16 in all.
        assertEquals(100 - 12 - 4, Kippycakes.m_enemyEnergy, 1e-9);
    }

    @Test
    public void TargetingWaveCountsTheEnemysGuessFactorOnArrival()
    {
        m_robot.m_enemyLocation = AtGuessFactor(0.55);
        Kippycakes.Wave _wave = m_robot.new Wave(m_origin, 0, 0.0, 2.0, 1);

        // At distance 0 the wave is still 200 short of the enemy, so nothing arrives and nothing
        // is counted.
        assertFalse(m_robot.CheckHit(_wave, 1));
        assertEquals(0, Arrays.stream(Kippycakes.m_targetingStats).sum());

        // This is past the enemy's 200, so the wave has arrived.
        _wave.m_distanceTraveled = 210;
        assertTrue(m_robot.CheckHit(_wave, 14));
        // Targeting counts are whole and go only to the hit's bin, with no spread to neighbours.
        assertEquals(1, Kippycakes.m_targetingStats[15]);
        assertEquals(1, Arrays.stream(Kippycakes.m_targetingStats).sum());
    }
}
