# Input device configuration for the air-mouse remote: it moves a pointer.
cursor.mode = pointer
