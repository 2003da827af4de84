CREATE TABLE $px$NUMBERS (N BIGINT);

CREATE ALIAS $px$ADD_TWO AS $$
long addTwo(long x) {
  // a FUNCTION body with statements of its own
  long y = x + 1;
  return y + 1;
}
$$;

INSERT INTO $px$NUMBERS (N) VALUES ($px$ADD_TWO(40));

CREATE TABLE $px$LICENCE_KEY (K BIGINT);
