/*
 * A value object naming a landing screen by state and step, with optional attached data. The
 * Builder defaults state and step to 0 and data to null.
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

public class Screen {
  private final int state;

  private final int step;
  /**
   * Only the three-argument constructor sets this; the two-argument one leaves it null.
   */
  private Object data = null;

  public Screen(int state, int step) {
    this.state = state;
    this.step = step;
  }

  public Object getData() {
    return data;
  }

  public int getState() {
    return state;
  }

  public int getStep() {
    return step;
  }

  public Screen(int state, int step, Object data) {
    this.state = state;
    this.step = step;
    this.data = data;
  }

  public static class Builder {
    private int state;
    private int step;
    private Object data = null;

    public Screen build() {
      return new Screen(state, step, data);
    }

    public Builder setData(Object data) {
      this.data = data;
      return this;
    }

    public Builder setState(int state) {
      this.state = state;
      return this;
    }

    public Builder setStep(int step) {
      this.step = step;
      return this;
    }
  }
}
