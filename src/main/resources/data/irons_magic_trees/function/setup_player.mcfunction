# Sets up a new player: the ready tag and each school's starter spell.
tag @s add ims_magic_system_ready
tag @s add ims_unlock_firebolt
tag @s add ims_unlock_electrocute
tag @s add ims_unlock_icicle
tag @s add ims_unlock_poison_arrow
tag @s add ims_unlock_guiding_bolt
tag @s add ims_unlock_firecracker
tag @s add ims_unlock_eldritch_blast
tag @s add ims_unlock_magic_missile
tag @s add ims_unlock_ray_of_siphoning
