mz	rt	charge	intensity
500.3	600	2	100

700.5	1200	3	20
