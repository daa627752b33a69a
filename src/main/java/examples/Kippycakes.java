/*
 * A team-aware Robocode robot that dodges enemy bullets by wave surfing and aims with guess-factor
 * statistics. Each scan detects enemy fire from energy drops and records a Wave. The robot
 * simulates moving either way against the nearest wave and steers toward the side whose predicted
 * guess-factor bin holds fewer logged hits. Its own shots are also tracked as waves; when one
 * passes the enemy, the enemy's guess factor is counted, and the most-counted bin sets the gun
 * offset. The hit and energy events keep the tracked enemy energy correct and feed enemy hit
 * positions into m_visits.
 */
package examples;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import robocode.AdvancedRobot;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

public class Kippycakes extends TeamRobot
{

    /**
     * An expanding circle centred where a bullet was fired; its radius grows by m_velocity each
     * tick after m_fireTime.
     */
    class Wave {

        Point2D.Double m_origin;
        long m_fireTime;
        double m_velocity;
        double m_angle;
        /**
         * Starts at one tick of travel and is recomputed from elapsed ticks by UpdateWaves.
         */
        double m_distanceTraveled;
        double m_power;
        /**
         * Sign of the target's lateral motion at fire time, so guess factors are measured relative
         * to the way the target was moving.
         */
        int m_direction;

        /**
         * Unlike the other constructor, this takes the speed directly and places direction before
         * power.
         */
        public Wave(Point2D.Double _origin, long _fireTime, double _velocity, double _angle, int _direction, double _power)
        {
            m_origin = _origin;
            m_fireTime = _fireTime;
            m_velocity = _velocity;
            m_angle = _angle;
            m_distanceTraveled = _velocity;
            m_power = _power;
            m_direction = _direction;
        }

        /**
         * Derives the speed from power, so power 3 gives 20 - 9 = 11.
         */
        public Wave(Point2D.Double _origin, long _fireTime, double _angle, double _power, int _direction)
        {
            m_origin = _origin;
            m_fireTime = _fireTime;
            m_velocity = Kippycakes.CalculateBulletVelocity(_power);
            m_angle = _angle;
            m_distanceTraveled = m_velocity;
            m_power = _power;
            m_direction = _direction;
        }

    }

    private static final double HALF_PI = Math.PI / 2;

    public static int NUM_BINS = 21;
    /**
     * Hit-danger weights per guess-factor bin for the enemy's shots, filled by LogHit and read by
     * GetStats; static, so the values belong to the class rather than one robot instance.
     */
    public static double[] m_visits = new double[NUM_BINS];
    /**
     * Counts of where the enemy sat when our own waves reached it, indexed like m_visits.
     */
    public static int[] m_targetingStats = new int[NUM_BINS];


    public int m_direction;
    public double m_maxDistanceBetweenBots;
    /**
     * Static because SetBackAsFront is static and reads it; set by GetClosestSurfableWave.
     */
    public static double m_distanceToMove;
    public Point2D.Double m_location, m_enemyLocation;
    public String m_enemyName;
    /**
     * The surf lists are filled newest-first, so index 2 holds the value from two scans earlier.
     */
    public ArrayList m_waves, m_surfDirections, m_surfBearings, m_targetingWaves;

    /**
     * Enemy energy as of the last scan; a drop between scans signals a shot.
     */
    public static double m_enemyEnergy = 100.0;
    public static Rectangle2D.Double m_field;
    /**
     * How far ahead a heading is tested against m_field when steering away from walls.
     */
    public static double WALL_AVOID_DISTANCE = 240;

  
    public void run()
    {
        // Initialize the robots size and field size
        Point2D.Double topLeft = new Point2D.Double(18.0, 18.0);
        // The rectangle spans x 18 to width-18, so on an 800-wide field it covers 18 to 782,
        // keeping the robot's centre 18 units from each wall.
        Point2D.Double bottomRight = new Point2D.Double(getBattleFieldWidth() - 36.0, getBattleFieldHeight() - 36.0);
        m_field = new Rectangle2D.Double(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
      
        // Set the most distance that the enemy could be away from this robot (corner to corner)
        m_maxDistanceBetweenBots = topLeft.distance(bottomRight);
        m_waves = new ArrayList();
        m_surfDirections = new ArrayList();
        m_surfBearings = new ArrayList();
        m_targetingWaves = new ArrayList();
        m_direction = 1;
        m_distanceToMove = 0;

        // Gun and radar turn independently of the body, so surfing does not disturb aim or
        // scanning.
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);

        // Set colors
        Color purple = new Color(64, 0, 64);
        setColors(Color.black,Color.black,Color.black,purple,purple);

        while(true)
        {
            // Always spin the Radar
            // (Bullet firing will happen along the way)
            turnRadarRightRadians(360.0);
        }
    }


    /**
     * Each scan of an enemy runs enemy-fire detection, wave upkeep, surfing, hit checks for our
     * own waves, aiming and firing, in that order.
     */
    public void onScannedRobot(ScannedRobotEvent e) 
    {
        // The null check lets the same code run in non-team battles.
        if(getTeammates() != null)
        {
            //ignore teammates
            if(isTeammate(e.getName()))
            {
                return;
            }
        }

        // Set location
        m_location = new Point2D.Double(getX(), getY());

        // Set enemy name
        m_enemyName = e.getName();

        // Get lateral velocity
        double _lateralVelocity = getVelocity() * Math.sin(e.getBearingRadians());

        // Absolute bearing from this robot to the enemy, in Robocode's convention of zero pointing
        // up and clockwise positive.
        double _absoluteBearing = e.getBearingRadians() + getHeadingRadians();

        // Turn the Radar to point at the scanned Robot
        double _bearingToEnemy = Utils.normalRelativeAngle(_absoluteBearing - getRadarHeadingRadians()) * 2;
        // Doubling the remaining angle makes the radar sweep past the enemy, so it keeps crossing
        // the target and scanning it each turn.
        setTurnRadarRightRadians(_bearingToEnemy);


        // Make sure to set the surf directions correctly!
        if(_lateralVelocity >= 0)
        {
            // Records which way this robot is moving across the enemy's line of fire; it becomes
            // the wave's direction if a shot is detected.
            m_surfDirections.add(0, new Integer(1));
        }
        else
        {
            m_surfDirections.add(0, new Integer(-1));
        }
        // Adding PI reverses the bearing, giving the angle from the enemy to this robot.
        m_surfBearings.add(0, new Double(_absoluteBearing + Math.PI));


        // Calculate the energy drop; if within a good range, create a wave at the target
        double _bulletPower = m_enemyEnergy - e.getEnergy();
        // Only drops inside the legal bullet power range count as shots, and at least three scans
        // are needed because the wave uses entries from two scans back.
        if(_bulletPower <= 3 && _bulletPower >= 0.1 && m_surfDirections.size() > 2)
        {
             // m_enemyLocation still holds the previous scan's position at this point, and the
             // bullet is assumed to have left one tick earlier.
             Wave _wave = new Wave(new Point2D.Double(m_enemyLocation.x, m_enemyLocation.y), getTime() - 1, 
                CalculateBulletVelocity(_bulletPower), ((Double)m_surfBearings.get(2)).doubleValue(),
                 ((Integer)m_surfDirections.get(2)).intValue(), _bulletPower);

             m_waves.add(_wave);
        }

        // Must follow the drop check so the next scan compares against this value.
        m_enemyEnergy = e.getEnergy();

        // Update the enemy location
        m_enemyLocation = ProjectVector(m_location, _absoluteBearing, e.getDistance());

        // Update the waves
        UpdateWaves();

        // Do the surfing
        Surf();

        // A removed wave shifts the list down, so the index steps back and the bound is refreshed
        // to avoid skipping elements.
        int size = m_targetingWaves.size();
        for(int i = 0; i < size; i++)
        {
            Wave _wave = (Wave)m_targetingWaves.get(i);

            if(CheckHit(_wave, getTime()))
            {
                m_targetingWaves.remove(_wave);
                size = m_targetingWaves.size();
                i--;
            }
        }


        // While the enemy stands still the last known direction is kept.
        if(e.getVelocity() != 0)
        {
            // A negative product means the enemy's velocity points counter-clockwise around this
            // robot.
            if(Math.sin(e.getHeadingRadians() - _absoluteBearing) * e.getVelocity() < 0)
            {
                m_direction = -1;
            }
            else
            {
                m_direction = 1;
            }
        }

        // Get the firepower to use
        double _firePower = 3 - m_location.distance(m_enemyLocation) * 2.9 / m_maxDistanceBetweenBots;

        // Built before firing and stored only if a bullet actually leaves the gun.
        Wave _targetWave = new Wave(m_location, getTime(), _absoluteBearing, _firePower, m_direction);


        // Do the targeting
        int _bestIndex = NUM_BINS / 2;
        // Starts at the middle bin and moves only on a strictly larger count, so ties keep the
        // lower index.
        for(int i = 0; i < NUM_BINS; i++)
        {
            if(m_targetingStats[_bestIndex] < m_targetingStats[i])
            {
                _bestIndex = i;
            }
        }

        // Index 10 gives 10 / 21 / 4, about 0.119; any index gives a factor between 0 and 20/84.
        double _guessFactor = (double)_bestIndex / m_targetingStats.length / 4;
        double _offset = 0;
        // Against a stationary enemy the gun aims straight at it.
        if(e.getVelocity() != 0)
        {
            _offset = m_direction * _guessFactor * CalculateMaxEscapeAngle(_targetWave.m_velocity);
        }


        setTurnGunRightRadians(Utils.normalRelativeAngle(_absoluteBearing - getGunHeadingRadians() + _offset));
        
        // setFireBullet returns null when no bullet is fired, such as while the gun is still hot,
        // so no wave is recorded then.
        if(setFireBullet(_firePower) != null)
        {
            m_targetingWaves.add(_targetWave);
        }

    }

    /**
     * onHitByBullet:  Update the enemy energy.  Also, find the wave that fired the bullet
     *                 and log the hit position if one matches.
     */
    public void onHitByBullet(HitByBulletEvent e)
    {
        // Bullets from other robots are ignored so only the tracked enemy's statistics change.
        if(e.getName().equals(m_enemyName))
        {
            // A robot that hits regains three times the bullet's power, which has to be added back
            // so the next energy drop is not misread.
            m_enemyEnergy += 3 * e.getPower();

            // If the wave array isn't empty, find the wave that generated the hit and fix the hit position
            if(!m_waves.isEmpty())
            {
                Point2D.Double _hitLocation = new Point2D.Double(e.getBullet().getX(), e.getBullet().getY());
                Wave _hitWave = null;

                // Grab the maybe-hit wave
                int _size = m_waves.size();
                for(int i = 0; i < _size; i++)
                {
                    Wave _wave = (Wave)m_waves.get(i);

                    // If the wave hits correctly, exit of the loop and log it
                    if(Math.abs(_wave.m_distanceTraveled - m_location.distance(_wave.m_origin)) < 50)
                    {
                        // Matches speeds to one decimal place, since the wave's speed came from an
                        // estimated power.
                        if(Math.round(CalculateBulletVelocity(e.getBullet().getPower()) * 10.0) 
                            == Math.round(_wave.m_velocity * 10.0))
                        {
                            _hitWave = _wave;
                            break;
                        }
                    }
                }

                if(_hitWave != null)
                {
                    LogHit(_hitWave, _hitLocation);
                    // Removes the matched wave so a second hit cannot be logged against it.
                    m_waves.remove(m_waves.lastIndexOf(_hitWave));
                }
            }
        }
    }

    /**
     * onBulletHitBullet:  If an enemy bullet is hit by one of ours, see if it matches a wave we have.  If so,
     *                     log the hit position appropriately.
     */
    public void onBulletHitBullet(BulletHitBulletEvent e)
    {
        // Same matching as onHitByBullet, using where the enemy bullet was destroyed; no energy
        // change, because a bullet collision gives the enemy nothing back.
        if(e.getHitBullet().getName().equals(m_enemyName))
        {
            // If the wave array isn't empty, find the wave that generated the hit and fix the hit position
            if(!m_waves.isEmpty())
            {
                Point2D.Double _hitLocation = new Point2D.Double(e.getHitBullet().getX(), e.getHitBullet().getY());
                Wave _hitWave = null;

                // Grab the maybe-hit wave
                int _size = m_waves.size();
                for(int i = 0; i < _size; i++)
                {
                    Wave _wave = (Wave)m_waves.get(i);

                    // If the wave hits correctly, exit of the loop and log it
                    if(Math.abs(_wave.m_distanceTraveled - m_location.distance(_wave.m_origin)) < 50)
                    {
                        if(Math.round(CalculateBulletVelocity(e.getHitBullet().getPower()) * 10.0) 
                            == Math.round(_wave.m_velocity * 10.0))
                        {
                            _hitWave = _wave;
                            break;
                        }
                    }
                }

                if(_hitWave != null)
                {
                    LogHit(_hitWave, _hitLocation);
                    m_waves.remove(m_waves.lastIndexOf(_hitWave));
                }
            }
        }
    }

    /**
     * onBulletHit:  We successfully hit the enemy; subtract the bullet damage from its tracked energy.
     */
    public void onBulletHit(BulletHitEvent bhe)
    {
        if(bhe.getName().equals(m_enemyName))
        {
            double _power = bhe.getBullet().getPower();

            // Bullet damage is 4 times power plus 2 for each unit above 1, so power 3 takes 12 + 4
            // = 16 energy.
            m_enemyEnergy -= 4 * _power + Math.max(_power - 1, 0) * 2;
        }
    }

    
    /**
     * Must run after m_location is set for this scan, since it measures distances from the current
     * position.
     */
    public void UpdateWaves()
    {
        int size = m_waves.size();
        for(int i = 0; i < size; i++)
        {
            Wave _wave = (Wave)m_waves.get(i);

            // Radius from elapsed ticks times speed; a wave fired 10 ticks ago at speed 11 has
            // radius 110.
            _wave.m_distanceTraveled = (getTime() - _wave.m_fireTime) * _wave.m_velocity;

            // Dropped once the wave has passed this robot by more than 50 units, as it can no
            // longer hit.
            if(_wave.m_distanceTraveled > m_location.distance(_wave.m_origin) + 50)
            {
                m_waves.remove(i);
                size = m_waves.size();
                i--;
            }
        }

        // Own-bullet waves are only grown here; CheckHit removes them once they pass the enemy.
        size = m_targetingWaves.size();
        for(int i = 0; i < size; i++)
        {
            Wave _wave = (Wave)m_targetingWaves.get(i);

            _wave.m_distanceTraveled = (getTime() - _wave.m_fireTime) * _wave.m_velocity;
        }
    }

    /**
     * Does nothing when no wave lies between 180 units and one tick of travel away.
     */
    public void Surf()
    {
        Wave _wave;

        double _leftStats, _rightStats, _angle;

        _wave = GetClosestSurfableWave();

        if(_wave == null)
        {
            return;
        }

        // Danger of ending up clockwise (1) or counter-clockwise (-1) around the wave, read from
        // m_visits at the predicted impact bin.
        _leftStats = GetStats(_wave, -1);
        _rightStats = GetStats(_wave, 1);

        // Together with the HALF_PI subtracted below, the start heading is the bearing from the
        // wave origin plus 1.25 - PI/2, about 0.32 rad short of straight away from it.
        _angle = CalculateBearing(_wave.m_origin, m_location) + 1.25;

        // The chosen side only decides which way AdjustHeadingForWalls rotates the start heading.
        if(_leftStats < _rightStats)
        {
            _angle = AdjustHeadingForWalls(m_location, _angle - HALF_PI, -1);
        }
        else
        {
            _angle = AdjustHeadingForWalls(m_location, _angle - HALF_PI, 1);
        }

        SetBackAsFront(this, _angle);
    }

    /**
     * Simulates this robot tick by tick, orbiting the wave origin in _direction, until the wave
     * front would reach it or 100 ticks pass, and returns that position.
     */
    public Point2D.Double GetPredictedCollisionPosition(Wave _wave, int _direction)
    {
        double _bearing, _moveAngle, _maxTurning, _predictedHeading, _predictedVelocity, _moveDir;
        Point2D.Double _predictedPosition = new Point2D.Double(m_location.x, m_location.y);

        _predictedVelocity = getVelocity();
        _predictedHeading = getHeadingRadians();

        int _counter = 0;
        boolean _hit = false;

        do
        {
            // Perpendicular to the line from the wave origin, so the simulated robot circles it.
            _bearing = CalculateBearing(_wave.m_origin, _predictedPosition) + _direction * HALF_PI;
            _moveAngle = AdjustHeadingForWalls(_predictedPosition, _bearing, _direction) - _predictedHeading;

            _moveDir = 1;

            // A turn of more than 90 degrees is replaced by reversing, just as SetBackAsFront
            // drives.
            if(Math.cos(_moveAngle) < 0)
            {
                _moveAngle += Math.PI;
                _moveDir = -1;
            }

            _moveAngle = Utils.normalRelativeAngle(_moveAngle);

            // Turn limit in radians: 10 degrees at rest down to 4 degrees at speed 8 (PI/720 times
            // 16).
            _maxTurning = Math.PI / 720d * (40d - 3d * Math.abs(_predictedVelocity));
            _predictedHeading = Utils.normalRelativeAngle(_predictedHeading + Clamp(-_maxTurning, _moveAngle, _maxTurning));

            // Speeds up by 1 per tick in the drive direction, or brakes by 2 when moving against
            // it, capped at 8 below.
            _predictedVelocity += (_predictedVelocity * _moveDir < 0 ? 2 * _moveDir : _moveDir);
            _predictedVelocity = Clamp(-8, _predictedVelocity, 8);

            _predictedPosition = ProjectVector(_predictedPosition, _predictedHeading, _predictedVelocity);

            _counter++;

            // The wave radius is projected forward by _counter ticks plus one more, so contact one
            // tick ahead counts as a hit.
            if(_predictedPosition.distance(_wave.m_origin) < _wave.m_distanceTraveled + _counter * _wave.m_velocity 
                + _wave.m_velocity)
            {
                  _hit = true;
            }

        } 
        while(!_hit && _counter < 100);

        return _predictedPosition;
    }

    public double GetStats(Wave _wave, int _direction)
    {
        return m_visits[GetFactorIndex(_wave, GetPredictedCollisionPosition(_wave, _direction))];
    }

    /**
     * Chooses the nearest wave that has not yet reached this robot and will take more than one
     * tick to do so.
     */
    public Wave GetClosestSurfableWave()
    {
        double _closestDistance = Double.POSITIVE_INFINITY;
        Wave _waveToSurf = null;
        double _distance;

        int size = m_waves.size();
        for(int i = 0; i < size; i++)
        {
            Wave _wave = (Wave)m_waves.get(i);
            _distance = m_location.distance(_wave.m_origin) - _wave.m_distanceTraveled;

            // Waves farther than 180 units are not surfed yet.
            if(_distance < 180 && _distance > _wave.m_velocity && _distance < _closestDistance)
            {
                // Travel order sized to the wave's remaining gap; a wave 90 units away gives 50.
                // It is overwritten each time a nearer wave is found, so it ends with the chosen
                // wave's value.
                m_distanceToMove = 5d / 9d * _distance;
                _waveToSurf = _wave;
                _closestDistance = _distance;
            }
        }

        return _waveToSurf;
    }

    /**
     * Maps a position to a bin: the angle off the wave's firing line divided by the maximum escape
     * angle gives a guess factor from -1 to 1, scaled so 0 maps to bin 10 and ±1 to the end bins.
     */
    public static int GetFactorIndex(Wave _wave, Point2D.Double _targetLocation)
    {
        double _offset = CalculateBearing(_wave.m_origin, _targetLocation) - _wave.m_angle;
        double _guessFactor = Utils.normalRelativeAngle(_offset) / CalculateMaxEscapeAngle(_wave.m_velocity) * _wave.m_direction;

        // With 21 bins the median is 10, so a guess factor of 0.5 gives index 15.
        int _median = (NUM_BINS - 1) / 2;

        // Out-of-range factors are clamped to the end bins and the cast truncates toward zero.
        return (int)Clamp(0, (_guessFactor * _median) + _median, NUM_BINS - 1);
    }

    public void LogHit(Wave _wave, Point2D.Double _targetLocation)
    {
        int _index = GetFactorIndex(_wave, _targetLocation);

        for(int i = 0; i < NUM_BINS; i++)
        {
            // Spreads the hit over all bins: the hit bin gains 1, neighbours 0.5, two away 0.2,
            // three away 0.1.
            m_visits[i] += 1d / (Math.pow(_index - i, 2) + 1);
        }
    }

    /**
     * Rotates the heading in 0.05 rad steps, clockwise for orientation 1, until a point
     * WALL_AVOID_DISTANCE ahead falls inside m_field.
     */
    public double AdjustHeadingForWalls(Point2D.Double _location, double _angle, int _orientation)
    {
        while(!m_field.contains(ProjectVector(_location, _angle, WALL_AVOID_DISTANCE)))
        {
            _angle += _orientation * 0.05;
        }

        return _angle;
    }

    /**
     * Uses sin for x and cos for y, matching Robocode headings where 0 points up.
     */
    public static Point2D.Double ProjectVector(Point2D.Double _location, double _angle, double _length)
    {
        return new Point2D.Double(_location.x + Math.sin(_angle) * _length, _location.y + Math.cos(_angle) * _length);
    }

    /**
     * Inverse of ProjectVector: atan2 of dx over dy yields a Robocode-style bearing.
     */
    public static double CalculateBearing(Point2D.Double _source, Point2D.Double _target)
    {
        return Math.atan2(_target.x - _source.x, _target.y - _source.y);
    }

    public static double Clamp(double _min, double _value, double _max)
    {
        return Math.max(_min, Math.min(_value, _max));
    }

    /**
     * Bullet speed rule; power 0.1 gives 19.7 and power 3 gives 11.
     */
    public static double CalculateBulletVelocity(double power)
    {
        return 20 - 3 * power;
    }

    /**
     * Farthest angle a robot moving at speed 8 can cover before a bullet of this speed arrives;
     * speed 11 gives about 0.81 rad.
     */
    public static double CalculateMaxEscapeAngle(double velocity)
    {
        return Math.asin(8 / velocity);
    }

    /**
     * Turns toward the heading through at most 90 degrees, driving backward when the heading is
     * behind.
     */
    public static void SetBackAsFront(AdvancedRobot _robot, double _heading)
    {
        double _angle = Utils.normalRelativeAngle(_heading - _robot.getHeadingRadians());

        // Example: a target 150 degrees to the right becomes a 30 degree left turn and a move of
        // m_distanceToMove backward.
        if(Math.abs(_angle) > HALF_PI)
        {
            if(_angle < 0)
            {
                _robot.setTurnRightRadians(Math.PI + _angle);
            }
            else
            {
                _robot.setTurnLeftRadians(Math.PI - _angle);
            }

            _robot.setBack(m_distanceToMove);
        }
        else
        {
            if(_angle < 0)
            {
                _robot.setTurnLeftRadians(-1 * _angle);
            }
            else
            {
                _robot.setTurnRightRadians(_angle);
            }

            _robot.setAhead(m_distanceToMove);
        }
    }

    /**
     * Counts our wave as arriving once its radius reaches the enemy's current distance from the
     * wave origin, and returns true so the caller drops it.
     */
    public boolean CheckHit(Wave _wave, long _currentTime)
    {
        if(_wave.m_origin.distance(m_enemyLocation) <= _wave.m_distanceTraveled)
        {
            double _direction = Math.atan2(m_enemyLocation.x - _wave.m_origin.x, m_enemyLocation.y - _wave.m_origin.y);
            double _offset = Utils.normalRelativeAngle(_direction - _wave.m_angle);
            double _guessFactor = Clamp(-1, _offset / CalculateMaxEscapeAngle(_wave.m_velocity) * _wave.m_direction, 1);
            // Maps guess factor -1 to 1 onto bins 0 to 20 by truncation, so 0 gives 10 and 0.99
            // gives 19.
            int _index = (int)((m_targetingStats.length - 1) / 2.0 * (_guessFactor + 1.0));
            m_targetingStats[_index]++;

            return true;
        }

        return false;
    }
  
}
