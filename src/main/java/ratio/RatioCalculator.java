package ratio;

public class RatioCalculator {

  // Ratio of num to denom, capped at 1; 0 unless both are positive.
  public float ratio(int num, int denom) {
    if (denom > 0 && num > 0) {
      float ratio = ((float) num) / denom;
      if (ratio > 1.0f) return 1.0f;
      return ratio;
    }
    return 0;
  }
}
