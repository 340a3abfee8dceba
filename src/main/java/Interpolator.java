final class Interpolator
{
  /**
   * Positions and speeds are fixed point with 8 fractional bits, in units per tick of
   * GameCanvas.tick.
   */
  int start  = -1;   // 起点
  int velocity;      // 速度
  int acceleration;  // 加速度
  int startTime;     // 开始时的时刻
  int elapsed;       // 已运行的时间
  int speed;         // 当前速度
  int lastValue;     // 上一次求得的值
  boolean clamped;
  
  
  // ===============================================
  // 设置
  // param: start    起点
  //        velocity 速度
  //        acceleration 加速度
  //        clamped  为 false 时速度降到0以下后停止前进
  // ===============================================
  final void begin(int start, int velocity, int acceleration, boolean clamped)
  {
      this.start = start;
      this.velocity = velocity;
      this.acceleration = acceleration;
      speed = velocity;
      startTime = GameCanvas.tick;
      lastValue = start;
      this.clamped = clamped;
  }

  // ===============================================
  // 由运行时间求运行的距离
  // return: value       运行到当前时刻所达到的值
  // ===============================================
  final int update()
  {
      int value;
      elapsed = GameCanvas.tick - startTime;
      if( acceleration == 0 )
      {
          // Velocity 512 over 10 ticks gives 512*10 >> 8 = 20 units past start.
          value = (velocity * elapsed);
          value >>= 8;
          value += start;
          speed = velocity;
      }
      else
      {
          // Squaring and shifting before multiplying keeps the product in int range; elapsed 32
          // and acceleration 256 give 1024>>8=4, 4*256>>8=4, /2 = 2.
          int tmp = elapsed * elapsed;
          tmp >>= 8;
          tmp *= acceleration;
          tmp >>= 8;
          tmp /= 2;

          value = tmp + (velocity * elapsed >> 8) + start;
          speed = velocity + (acceleration * (elapsed) >> 8);
      }

      // Once speed drops below zero when not clamped, the position freezes at the last value; the
      // first call, at elapsed 0, still returns start.
      if( !clamped && speed < 0 && elapsed != 0 )
      {
          speed = 0;
          return lastValue;
      }
      lastValue = value;

      return value;    
  }

}
