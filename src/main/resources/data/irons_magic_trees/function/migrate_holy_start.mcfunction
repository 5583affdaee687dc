# Gives a player set up before the holy school its starter spell.
tag @s add ims_unlock_guiding_bolt
